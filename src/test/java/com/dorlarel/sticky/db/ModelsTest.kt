/*
 * Round-trips the model classes Sticky, PastSticky, History and ColorItem through their DTO
 * conversion, an Android Parcel and, where the class has it, clone, then compares fields.
 * throughParcel writes a value and rewinds the parcel to position 0 so the creator reads from the
 * start. It recycles the parcel only after reading. fieldsOf reduces a Sticky to one string with
 * dates as epoch millis, so Calendar instances compare by time alone. filledSticky sets every
 * field to a non-default value, so a field dropped by any path makes the comparison fail.
 */
package com.dorlarel.sticky.db

import android.os.Parcel
import android.os.Parcelable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ModelsTest {
    private fun <T> throughParcel(value: Parcelable, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // The copy is fully built before recycle, which releases the parcel's data.
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    private fun date(minute: Int): Calendar {
        val date = Calendar.getInstance()
        date.set(2023, Calendar.MAY, 4, 12, minute, 30)
        // Milliseconds are set so a format that dropped them would fail the comparison.
        date.set(Calendar.MILLISECOND, 250)
        return date
    }

    private fun filledSticky(): Sticky {
        val sticky = Sticky()
        sticky.widgetId = 12
        sticky.text = "note"
        sticky.textAlign = Sticky.TextAlign.BOTTOM_END
        sticky.textSize = 22
        sticky.textColor = Sticky.TextColor.LIME_2.color.toLong()
        sticky.isTextBold = true
        sticky.isTextItalic = true
        // This is ARGB with alpha 0x40 in the high byte; the paperColorAlpha and paperColorRGB
        // checks below split it apart.
        sticky.paperColor = 0x40C7E8FFL
        sticky.isPaperShadow = true
        sticky.photoPosition = Sticky.PhotoPosition.BACKGROUND
        sticky.photoFileName = "photo.png"
        // Different minutes keep the creation and update times apart, so a swap between them would
        // show in the comparison.
        sticky.createDatetime = date(1)
        sticky.lastUpdate = date(2)
        sticky.historyId = 34
        return sticky
    }

    /** Every field as text, so one comparison covers them all. */
    private fun fieldsOf(sticky: Sticky) = listOf(sticky.widgetId, sticky.text, sticky.textAlign, sticky.textSize,
        sticky.textColor, sticky.isTextBold, sticky.isTextItalic, sticky.paperColor, sticky.isPaperShadow,
        sticky.photoPosition, sticky.photoFileName, sticky.createDatetime?.timeInMillis,
        sticky.lastUpdate?.timeInMillis, sticky.historyId).toString()

    @Test
    fun stickyKeepsEveryFieldThroughItsDtoAndParcel() {
        val sticky = filledSticky()
        val fromDto = Sticky()
        fromDto.dto = sticky.dto
        assertEquals(fieldsOf(sticky), fieldsOf(fromDto))
        assertEquals(fieldsOf(sticky), fieldsOf(throughParcel(sticky, Sticky.CREATOR)))
        assertEquals(0x40, sticky.paperColorAlpha)
        // paperColorRGB is the same colour with alpha forced to opaque: 0x40C7E8FF gives
        // 0xFFC7E8FF.
        assertEquals(0xFFC7E8FF.toInt(), sticky.paperColorRGB)
    }

    @Test
    fun undatedStickyAndPastStickyKeepTheirNullDatesThroughAParcel() {
        // A default Sticky and PastSticky have null dates, which the parcel must carry back as
        // null.
        assertEquals(fieldsOf(Sticky()), fieldsOf(throughParcel(Sticky(), Sticky.CREATOR)))
        assertEquals(fieldsOf(PastSticky().sticky), fieldsOf(throughParcel(PastSticky(), PastSticky.CREATOR).sticky))
    }

    @Test
    fun pastStickyKeepsEveryFieldThroughItsDtoAndParcel() {
        val pastSticky = PastSticky()
        pastSticky.id = 5
        pastSticky.sticky = filledSticky()
        // A widget id of -1 must come through every copy unchanged.
        pastSticky.sticky.widgetId = -1
        val fromDto = PastSticky()
        fromDto.setDto(pastSticky.getDto())
        val fromParcel = throughParcel(pastSticky, PastSticky.CREATOR)
        // The DTO, parcel and clone copies are held to the same id and sticky fields.
        for (copy in listOf(fromDto, fromParcel, pastSticky.clone())) {
            assertEquals(5L, copy.id)
            assertEquals(fieldsOf(pastSticky.sticky), fieldsOf(copy.sticky))
        }
    }

    @Test
    fun historyKeepsEveryFieldThroughItsDtoAndParcel() {
        val history = History()
        history.id = 1
        history.widgetId = 2
        history.historyType = History.HistoryType.PAPER_COLOR
        history.idPrevious = 3
        history.idNext = 4
        history.numberBefore = 5
        history.numberAfter = 6
        history.textBefore = "before"
        history.textAfter = "after"
        val fields = { h: History -> listOf(h.id, h.widgetId, h.historyType, h.idPrevious, h.idNext,
            h.numberBefore, h.numberAfter, h.textBefore, h.textAfter) }
        val fromDto = History()
        fromDto.setDto(history.getDto())
        assertEquals(fields(history), fields(fromDto))
        assertEquals(fields(history), fields(throughParcel(history, History.CREATOR)))
        // An unknown type code, 15 here, maps to UNKNOWN instead of failing.
        assertEquals(History.HistoryType.UNKNOWN, History.HistoryType.getHistoryType(15))
    }

    @Test
    fun colorItemKeepsEveryFieldThroughItsDtoAndParcel() {
        val item = ColorItem()
        item.id = 1
        item.number = 2
        item.color = 0xFF123456
        item.type = 3
        item.category = 4
        val fields = { c: ColorItem -> listOf(c.id, c.number, c.color, c.type, c.category) }
        val fromDto = ColorItem()
        fromDto.setDto(item.getDto())
        assertEquals(fields(item), fields(fromDto))
        assertEquals(fields(item), fields(throughParcel(item, ColorItem.CREATOR)))
        // The clone must match the original field for field, like the DTO and parcel copies.
        assertEquals(fields(item), fields(item.clone()))
    }
}
