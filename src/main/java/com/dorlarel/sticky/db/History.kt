/*
 * Holds one edit record for a sticky widget and converts it between a HistoryDto for storage,
 * where the type is a plain number, and a Parcel for passing between Android components.
 * HistoryType gives each kind of edit a fixed numeric code. Every conversion back from a number
 * goes through getHistoryType, so an unrecognised code becomes UNKNOWN instead of failing. clone
 * builds a separate copy by a round trip through the DTO.
 */
package com.dorlarel.sticky.db

import android.os.Parcel
import android.os.Parcelable

class History() : Parcelable {
    /**
     * These numbers are what gets stored and parcelled, so changing one breaks the reading of
     * existing records. They must stay unique, because getHistoryType returns the first match.
     */
    enum class HistoryType(val number: Int) {
        UNKNOWN(-1),
        OPEN(0),

        TEXT(1),
        TEXT_SIZE(10),
        TEXT_BOLD(11),
        TEXT_ITALIC(12),
        TEXT_COLOR(13),
        TEXT_ALIGNMENT(14),

        PAPER_ALPHA(20),
        PAPER_COLOR(21),
        PAPER_SHADOW(22),

        ALL(100);

        companion object {
            /**
             * Scans all values in declaration order. For example, 13 gives TEXT_COLOR and 5 gives
             * UNKNOWN.
             */
            fun getHistoryType(number: Int): HistoryType {
                for (historyType in HistoryType.values()) {
                    if (historyType.number == number) {
                        return historyType
                    }
                }
                return UNKNOWN
            }
        }
    }

    var id: Long = -1
    var widgetId: Long = -1
    var historyType: HistoryType = HistoryType.UNKNOWN
    var idPrevious: Long = -1
    var idNext: Long = -1
    var numberBefore: Long = -1
    var numberAfter: Long = -1
    var textBefore: String = ""
    var textAfter: String = ""

    fun getDto(): HistoryDto {
        val historyDto = HistoryDto()
        historyDto.id = id
        historyDto.widgetId = widgetId
        historyDto.historyType = historyType.number.toLong()
        historyDto.idPrevious = idPrevious
        historyDto.idNext = idNext
        historyDto.numberBefore = numberBefore
        historyDto.numberAfter = numberAfter
        historyDto.textBefore = textBefore
        historyDto.textAfter = textAfter
        return historyDto
    }

    fun setDto(historyDto: HistoryDto) {
        id = historyDto.id
        widgetId = historyDto.widgetId
        // toInt truncates the stored long to its low 32 bits before the lookup.
        historyType = HistoryType.getHistoryType(historyDto.historyType.toInt())
        idPrevious = historyDto.idPrevious
        idNext = historyDto.idNext
        numberBefore = historyDto.numberBefore
        numberAfter = historyDto.numberAfter
        textBefore = historyDto.textBefore
        textAfter = historyDto.textAfter
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The field order here must match the private Parcel constructor read for read. The type
     * travels as its Int code, not as the enum.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(id)
        out.writeLong(widgetId)
        out.writeInt(historyType.number)
        out.writeLong(idPrevious)
        out.writeLong(idNext)
        out.writeLong(numberBefore)
        out.writeLong(numberAfter)
        out.writeString(textBefore)
        out.writeString(textAfter)
    }

    private constructor(source: Parcel) : this() {
        id = source.readLong()
        widgetId = source.readLong()
        historyType = HistoryType.getHistoryType(source.readInt())
        idPrevious = source.readLong()
        idNext = source.readLong()
        numberBefore = source.readLong()
        numberAfter = source.readLong()
        // A null string read from the parcel is stored as empty, so both text fields stay
        // non-null.
        textBefore = source.readString() ?: ""
        textAfter = source.readString() ?: ""
    }

    fun clone(): History {
        val history = History()
        history.setDto(this.getDto())
        return history
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<History> = object : Parcelable.Creator<History> {
            override fun createFromParcel(parcel: Parcel): History {
                return History(parcel)
            }

            override fun newArray(size: Int): Array<History?> {
                return arrayOfNulls(size)
            }
        }
    }
}
