/*
 * Holds a Sticky together with its database ID and converts it to and from a PastStickyDto for the
 * database and a Parcel for passing between processes. The writeToParcel method and the private
 * Parcel constructor must handle the fields in the same order. clone copies by a round trip
 * through getDto and setDto. Flags are stored as 0/1, enums by their number, and dates as DBDao
 * strings.
 */
package com.dorlarel.sticky.db

import android.os.Parcel
import android.os.Parcelable
import java.util.Calendar

/**
 * 保存されたStickyの情報。
 * DB保存IDとStickyインスタンスを保持する。
 */
class PastSticky : Parcelable {
    /**
     * DB保存ID
     */
    var id:Long = -1L

    /**
     * Stickyインスタンス
     */
    var sticky = Sticky()

    /**
     * インスタンスをコピー実装のcloneとして出力する。
     */
    fun clone():PastSticky{
        // The new instance writes into its own fresh Sticky, so the copy does not share the sticky
        // field with this one.
        val pastSticky = PastSticky()
        pastSticky.setDto(this.getDto())
        return pastSticky
    }

    /**
     * マーシャリングで利用する関数。
     */
    override fun describeContents() = 0

    /**
     * アプリ間データ受け渡しするためマーシャリングのための関数。
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        // The order here must match the reads in the private Parcel constructor exactly;
        // reordering one side shifts every later field.
        out.writeLong(id)
        out.writeString(sticky.text)
        out.writeInt(sticky.textAlign.number)
        out.writeLong(sticky.textSize)
        out.writeLong(sticky.textColor)
        // Booleans go out as a single byte, 1 or 0, and are read back as "not zero".
        out.writeByte((if (sticky.isTextBold) 1 else 0).toByte())
        out.writeByte((if (sticky.isTextItalic) 1 else 0).toByte())
        out.writeLong(sticky.paperColor)
        out.writeByte((if (sticky.isPaperShadow) 1 else 0).toByte())
        out.writeInt(sticky.photoPosition.number)
        out.writeString(sticky.photoFileName)
        // The dates are written with writeSerializable, so a null Calendar can be carried.
        out.writeSerializable(sticky.createDatetime)
        out.writeSerializable(sticky.lastUpdate)
        out.writeLong(sticky.historyId)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PastSticky> = object : Parcelable.Creator<PastSticky> {
            override fun createFromParcel(source: Parcel): PastSticky = PastSticky(source)
            override fun newArray(size: Int): Array<PastSticky?> = arrayOfNulls(size)
        }
    }

    /**
     * DB用のDTOへの出力。
     */
    fun getDto() : PastStickyDto {
        val dto = PastStickyDto()
        dto.id = this.id
        dto.text = this.sticky.text
        // Enums are stored by their number widened to Long; setDto narrows it back with toInt.
        dto.textAlign = this.sticky.textAlign.number.toLong()
        dto.textSize = this.sticky.textSize
        dto.textColor = this.sticky.textColor
        // true becomes 1L and false becomes 0L.
        dto.textBold = if (this.sticky.isTextBold) 1L else 0L
        dto.textItalic = if (this.sticky.isTextItalic) 1L else 0L
        dto.paperColor = this.sticky.paperColor
        dto.paperShadow = if (this.sticky.isPaperShadow) 1L else 0L
        dto.photoPosition = this.sticky.photoPosition.number.toLong()
        dto.photoFileName = this.sticky.photoFileName
        // Calendars are stored as strings made by DBDao.getDBDateTimeString.
        dto.createDatetime = DBDao.getDBDateTimeString(this.sticky.createDatetime)
        dto.lastUpdate = DBDao.getDBDateTimeString(this.sticky.lastUpdate)
        dto.historyID = this.sticky.historyId
        return dto
    }

    /**
     * DB用のDTOからのインポート。
     */
    fun setDto(pastStickyDto: PastStickyDto) {
        this.id = pastStickyDto.id
        this.sticky.text = pastStickyDto.text
        this.sticky.textAlign = Sticky.TextAlign.getTextAlign(pastStickyDto.textAlign.toInt())
        this.sticky.textSize = pastStickyDto.textSize
        this.sticky.textColor = pastStickyDto.textColor
        // Any non-zero value counts as true, so 2L also gives bold.
        this.sticky.isTextBold = pastStickyDto.textBold != 0L
        this.sticky.isTextItalic = pastStickyDto.textItalic != 0L
        this.sticky.paperColor = pastStickyDto.paperColor
        this.sticky.isPaperShadow = pastStickyDto.paperShadow != 0L
        this.sticky.photoPosition = Sticky.PhotoPosition.getPhotoPosition(pastStickyDto.photoPosition.toInt())
        this.sticky.photoFileName = pastStickyDto.photoFileName
        this.sticky.createDatetime = DBDao.getCalendar(pastStickyDto.createDatetime)
        this.sticky.lastUpdate = DBDao.getCalendar(pastStickyDto.lastUpdate)
        this.sticky.historyId = pastStickyDto.historyID
    }

    /**
     * Keeps every default from the field initialisers, including id -1L.
     */
    constructor() {
    }

    /**
     * Private, so it is reached only through CREATOR.
     */
    private constructor(source: Parcel) {
        this.id = source.readLong()
        // A null string in the Parcel becomes "" because the sticky text is non-null.
        this.sticky.text = source.readString() ?: ""
        this.sticky.textAlign = Sticky.TextAlign.getTextAlign(source.readInt())
        this.sticky.textSize = source.readLong()
        this.sticky.textColor = source.readLong()
        this.sticky.isTextBold = source.readByte() != 0.toByte()
        this.sticky.isTextItalic = source.readByte() != 0.toByte()
        this.sticky.paperColor = source.readLong()
        this.sticky.isPaperShadow = source.readByte() != 0.toByte()
        this.sticky.photoPosition = Sticky.PhotoPosition.getPhotoPosition(source.readInt())
        this.sticky.photoFileName = source.readString() ?: ""
        // Calendar is written with writeSerializable, so a null date on the writing side reads back
        // as null.
        this.sticky.createDatetime = source.readSerializable() as Calendar?
        this.sticky.lastUpdate = source.readSerializable() as Calendar?
        this.sticky.historyId = source.readLong()
    }

}
