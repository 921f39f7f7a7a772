/*
 * Holds one color entry (id, number, color, type and category, all longs) and copies it to and
 * from ColorItemDto field by field. It is Parcelable, so it can be passed between Android
 * components, and CREATOR rebuilds it from a Parcel. clone makes a separate instance by a round
 * trip through the DTO.
 */
package com.dorlarel.sticky.db

import android.os.Parcel
import android.os.Parcelable

class ColorItem() : Parcelable {
    var id: Long = -1
    var number: Long = -1
    /**
     * This default differs from ColorItemDto's -1, so calling setDto with a freshly built DTO
     * changes color to -1.
     */
    var color = 0xFF9E9E9EL
    var type: Long = -1
    var category: Long = -1

    fun getDto(): ColorItemDto {
        val dto = ColorItemDto()
        dto.id = id
        dto.number = number
        dto.color = color
        dto.type = type
        dto.category = category
        return dto
    }

    fun setDto(colorItemDto: ColorItemDto) {
        id = colorItemDto.id
        number = colorItemDto.number
        color = colorItemDto.color
        type = colorItemDto.type
        category = colorItemDto.category
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order here must match the read order in the Parcel constructor below; change both
     * together.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(id)
        out.writeLong(number)
        out.writeLong(color)
        out.writeLong(type)
        out.writeLong(category)
    }

    private constructor(source: Parcel) : this() {
        id = source.readLong()
        number = source.readLong()
        color = source.readLong()
        type = source.readLong()
        category = source.readLong()
    }

    fun clone(): ColorItem {
        val colorItem = ColorItem()
        colorItem.setDto(this.getDto())
        return colorItem
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ColorItem> = object : Parcelable.Creator<ColorItem> {
            override fun createFromParcel(parcel: Parcel): ColorItem {
                return ColorItem(parcel)
            }

            override fun newArray(size: Int): Array<ColorItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
