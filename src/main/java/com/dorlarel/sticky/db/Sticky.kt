/*
 * Holds one sticky note's settings and moves them between three forms: the object itself, a
 * StickyDto for storage through the dto property, and an Android Parcel. The settings are text and
 * its style, paper color and shadow, photo placement, timestamps and the widget and history ids.
 * Nested enums hold the fixed color palettes and the number codes for alignment and photo
 * position, and their lookups return a default for unknown codes. Colors are ARGB values kept in
 * Longs, and paperColorAlpha and paperColorRGB change the alpha byte and the RGB part separately.
 * writeToParcel and the private Parcel constructor must handle the same fields, in the same order
 * and with the same types.
 */
package com.dorlarel.sticky.db

import android.os.Parcel
import android.os.Parcelable
import com.dorlarel.sticky.R
import java.util.Calendar

/**
 * The no-argument constructor leaves every field at its default, and the Parcel constructor, clone
 * and the dto setter fill fields in after it.
 */
class Sticky() : Parcelable {
    /**
     * Every paper color here has alpha 0xFF. The declaration order is not the order shown to the
     * user, which getSortedPaperColorType gives.
     */
    enum class PaperColorType(
        val color: Int)
    {
        /**
         * The hex literals are too large for Int, so they are Long. toInt keeps the same 32 bits,
         * which makes each color a negative Int.
         */
        PAPER_01(0xFFE5E5E4.toInt()),
        PAPER_02(0xFFE3B7C6.toInt()),
        PAPER_03(0xFFBBADA8.toInt()),
        PAPER_04(0xFFEADBB3.toInt()),
        PAPER_05(0xFFD2DDC3.toInt()),
        PAPER_06(0xFFB4DBDF.toInt()),
        PAPER_07(0xFFBAD1E5.toInt()),
        PAPER_08(0xFFC1C4D9.toInt()),
        PAPER_09(0xFFD4BCD8.toInt()),
        PAPER_10(0xFF373736.toInt()),
        PAPER_11(0xFF7B2630.toInt()),
        PAPER_12(0xFF71692B.toInt()),
        PAPER_13(0xFF523F3C.toInt()),
        PAPER_14(0xFF1F5C52.toInt()),
        PAPER_15(0xFF315674.toInt()),
        PAPER_16(0xFF353C85.toInt()),
        PAPER_17(0xFF462A69.toInt()),
        PAPER_18(0xFF6C274C.toInt()),
        PAPER_19(0xFFFFC3C0.toInt()),
        PAPER_20(0xFFFFE1C5.toInt()),
        PAPER_21(0xFFFFF4B0.toInt()),
        PAPER_22(0xFFD9FFC7.toInt()),
        PAPER_23(0xFFC0FFF3.toInt()),
        PAPER_24(0xFFC7E8FF.toInt()),
        PAPER_25(0xFFCCD2FF.toInt()),
        PAPER_26(0xFFFFBBE2.toInt()),
        PAPER_27(0xFFF93148.toInt()),
        PAPER_28(0xFFF96549.toInt()),
        PAPER_29(0xFFF8E43E.toInt()),
        PAPER_30(0xFF87F959.toInt()),
        PAPER_31(0xFF32F9D6.toInt()),
        PAPER_32(0xFF49AAF9.toInt()),
        PAPER_33(0xFF4152F9.toInt()),
        PAPER_34(0xFF903DF9.toInt()),
        PAPER_35(0xFFFA339E.toInt()),
        PAPER_36(0xFFFAFAFA.toInt()),
        PAPER_37(0xFF212121.toInt());

        companion object {
            /**
             * Maps each palette position 0..36 to a distinct constant, so all 37 constants are
             * reached once. PAPER_13 comes before PAPER_12. Any other index, negative ones
             * included, gives PAPER_36.
             */
            fun getSortedPaperColorType(sortedIndex: Int): PaperColorType {
                return when(sortedIndex) {
                    0 -> PAPER_36
                    1 -> PAPER_37
                    2 -> PAPER_19
                    3 -> PAPER_20
                    4 -> PAPER_21
                    5 -> PAPER_22
                    6 -> PAPER_23
                    7 -> PAPER_24
                    8 -> PAPER_25
                    9 -> PAPER_26
                    10 -> PAPER_27
                    11 -> PAPER_28
                    12 -> PAPER_29
                    13 -> PAPER_30
                    14 -> PAPER_31
                    15 -> PAPER_32
                    16 -> PAPER_33
                    17 -> PAPER_34
                    18 -> PAPER_35
                    19 -> PAPER_01
                    20 -> PAPER_10
                    21 -> PAPER_02
                    22 -> PAPER_03
                    23 -> PAPER_04
                    24 -> PAPER_05
                    25 -> PAPER_06
                    26 -> PAPER_07
                    27 -> PAPER_08
                    28 -> PAPER_09
                    29 -> PAPER_11
                    30 -> PAPER_13
                    31 -> PAPER_12
                    32 -> PAPER_14
                    33 -> PAPER_15
                    34 -> PAPER_16
                    35 -> PAPER_17
                    36 -> PAPER_18
                    else -> PAPER_36
                }
            }
        }
    }

    /**
     * Text colors, all with alpha 0xFF. getSortedTextColor sets their order in the palette.
     */
    enum class TextColor(
        val color: Int)
    {
        BLACK(0xFF212121.toInt()),
        WHITE(0xFFFAFAFA.toInt()),
        RED_1(0xFFEC407A.toInt()),
        RED_2(0xFFCB7592.toInt()),
        BROWN_1(0xFFF57C00.toInt()),
        BROWN_2(0xFFD5985A.toInt()),
        GREEN_1(0xFF7AAC35.toInt()),
        GREEN_2(0xFF549F98.toInt()),
        BLUE_1(0xFF319DF4.toInt()),
        BLUE_2(0xFF7D8ABF.toInt()),
        GREY_1(0xFF757575.toInt()),
        GREY_2(0xFFBDBDBD.toInt()),
        RED_3(0xFFC51162.toInt()),
        RED_4(0xFFE53935.toInt()),
        RED_5(0xFFFF5252.toInt()),
        RED_6(0xFFD87C7C.toInt()),
        BROWN_3(0xFFE65100.toInt()),
        YELLOW_1(0xFFFFB300.toInt()),
        YELLOW_2(0xFFFFCA28.toInt()),
        YELLOW_3(0xFFD6BC6A.toInt()),
        LIME_1(0xFFAFB42B.toInt()),
        LIME_2(0xFFC0CA33.toInt()),
        LIME_3(0xFFB6BB6F.toInt()),
        GREEN_3(0xFF689F38.toInt()),
        GREEN_4(0xFF95AE72.toInt()),
        CYAN_1(0xFF00796B.toInt()),
        CYAN_2(0xFF009688.toInt()),
        BLUE_3(0xFF0277BD.toInt()),
        BLUE_4(0xFF6FA5D1.toInt()),
        INDIGO_1(0xFF3949AB.toInt()),
        INDIGO_2(0xFF5069D3.toInt()),
        PURPLE_1(0xFF7B1FA2.toInt()),
        PURPLE_2(0xFFAB47BC.toInt()),
        PURPLE_3(0xFFAC7AB5.toInt()),
        DARK_RED(0xFFB71C1C.toInt()),
        DARK_ORANGE(0xFFBF360C.toInt()),
        DARK_YELLOW(0xFF827717.toInt()),
        DARK_GREEN(0xFF33691E.toInt()),
        DARK_CYAN(0xFF006064.toInt()),
        DARK_BLUE(0xFF01579B.toInt()),
        DARK_INDIGO(0xFF1A237E.toInt()),
        DARK_PURPLE(0xFF4A148C.toInt()),
        DARK_PINK(0xFF880E4F.toInt()),
        LIGHT_RED(0xFFFF8A80.toInt()),
        LIGHT_ORANGE(0xFFFF9E80.toInt()),
        LIGHT_YELLOW(0xFFFFFF8D.toInt()),
        LIGHT_GREEN(0xFFCCFF90.toInt()),
        LIGHT_CYAN(0xFFA7FFEB.toInt()),
        LIGHT_BLUE(0xFF80D8FF.toInt()),
        LIGHT_INDIGO(0xFF8C9EFF.toInt()),
        LIGHT_PURPLE(0xFFEA80FC.toInt()),
        LIGHT_PINK(0xFFFF80AB.toInt());

        companion object {
            /**
             * Positions 0..51 map one-to-one onto the 52 constants: neutrals first, then dark
             * shades, then hue rows, then light shades. Any index outside that range gives BLACK.
             */
            fun getSortedTextColor(sortedIndex: Int): TextColor {
                return when(sortedIndex) {
                    0 -> BLACK
                    1 -> GREY_1
                    2 -> GREY_2
                    3 -> WHITE
                    4 -> DARK_RED
                    5 -> DARK_ORANGE
                    6 -> DARK_YELLOW
                    7 -> DARK_GREEN
                    8 -> DARK_CYAN
                    9 -> DARK_BLUE
                    10 -> DARK_INDIGO
                    11 -> DARK_PURPLE
                    12 -> DARK_PINK
                    13 -> RED_4
                    14 -> BROWN_3
                    15 -> YELLOW_1
                    16 -> LIME_1
                    17 -> GREEN_3
                    18 -> CYAN_1
                    19 -> BLUE_3
                    20 -> INDIGO_1
                    21 -> PURPLE_1
                    22 -> RED_3
                    23 -> RED_5
                    24 -> BROWN_1
                    25 -> YELLOW_2
                    26 -> LIME_2
                    27 -> GREEN_1
                    28 -> CYAN_2
                    29 -> BLUE_1
                    30 -> INDIGO_2
                    31 -> PURPLE_2
                    32 -> RED_1
                    33 -> RED_6
                    34 -> BROWN_2
                    35 -> YELLOW_3
                    36 -> LIME_3
                    37 -> GREEN_4
                    38 -> GREEN_2
                    39 -> BLUE_4
                    40 -> BLUE_2
                    41 -> PURPLE_3
                    42 -> RED_2
                    43 -> LIGHT_RED
                    44 -> LIGHT_ORANGE
                    45 -> LIGHT_YELLOW
                    46 -> LIGHT_GREEN
                    47 -> LIGHT_CYAN
                    48 -> LIGHT_BLUE
                    49 -> LIGHT_INDIGO
                    50 -> LIGHT_PURPLE
                    51 -> LIGHT_PINK
                    else -> BLACK
                }
            }
        }
    }

    /**
     * number is the code stored in the DTO and written to the parcel, so existing codes must not
     * be renumbered.
     */
    enum class PhotoPosition(
        val number: Int)
    {
        NONE(0),
        TOP(1),
        BOTTOM(2),
        START(3),
        END(4),
        BACKGROUND(5);

        companion object {
            /**
             * Linear search by code. A code that matches no constant, such as 9, gives NONE rather
             * than an exception.
             */
            fun getPhotoPosition(number: Int): PhotoPosition {
                for (position in values()) {
                    if (position.number == number) {
                        return position
                    }
                }
                return NONE
            }
        }
    }

    /**
     * START, CENTER and END are paired with the top-row icons in getIconIdOfTextAlign. number is
     * the stored code.
     */
    enum class TextAlign(
        val number: Int)
    {
        START(0),
        CENTER(1),
        END(2),
        CENTER_START(3),
        CENTER_CENTER(4),
        CENTER_END(5),
        BOTTOM_START(6),
        BOTTOM_CENTER(7),
        BOTTOM_END(8);

        companion object {
            /**
             * The when has no else, so it stays exhaustive only while each constant has a branch.
             * A new constant needs an icon here.
             */
            fun getIconIdOfTextAlign(textAlign: TextAlign): Int {
                return when(textAlign) {
                    START -> R.drawable.ic_text_align_top_start
                    CENTER -> R.drawable.ic_text_align_top_center
                    END -> R.drawable.ic_text_align_top_end
                    CENTER_START -> R.drawable.ic_text_align_center_start
                    CENTER_CENTER -> R.drawable.ic_text_align_center_center
                    CENTER_END -> R.drawable.ic_text_align_center_end
                    BOTTOM_START -> R.drawable.ic_text_align_bottom_start
                    BOTTOM_CENTER -> R.drawable.ic_text_align_bottom_center
                    BOTTOM_END -> R.drawable.ic_text_align_bottom_end
                }
            }

            /**
             * Unknown codes fall back to START.
             */
            fun getTextAlign(number: Int): TextAlign {
                for (align in values()) {
                    if (align.number == number) {
                        return align
                    }
                }
                return START
            }
        }
    }

    /**
     * Stays -1 until a DTO or parcel supplies a value.
     */
    var widgetId = -1L
    var text = ""
    var textAlign = TextAlign.START
    var textSize = 14L
    /**
     * toLong sign-extends, so BLACK becomes the Long 0xFFFFFFFFFF212121. Only the low 32 bits are
     * the ARGB value.
     */
    var textColor = TextColor.BLACK.color.toLong()
    var isTextBold = false
    var isTextItalic = false
    /**
     * Also sign-extended. The alpha and RGB properties below work on the low 32 bits.
     */
    var paperColor = PaperColorType.PAPER_01.color.toLong()
    var isPaperShadow = false
    var photoPosition = PhotoPosition.NONE
    var photoFileName = ""
    /**
     * Null until assigned from a DTO or parcel.
     */
    var createDatetime: Calendar? = null
    var lastUpdate: Calendar? = null
    var historyId = -1L

    /**
     * Reads fields in exactly the order writeToParcel writes them. A mismatch in order or type
     * would shift every later read.
     */
    private constructor(source: Parcel) : this() {
        this.widgetId = source.readLong()
        // A null string from the parcel becomes "".
        this.text = source.readString() ?: ""
        this.textAlign = TextAlign.getTextAlign(source.readInt())
        this.textSize = source.readLong()
        this.textColor = source.readLong()
        // Booleans arrive as bytes, and any nonzero byte counts as true.
        this.isTextBold = source.readByte().toInt() != 0
        this.isTextItalic = source.readByte().toInt() != 0
        this.paperColor = source.readLong()
        this.isPaperShadow = source.readByte().toInt() != 0
        this.photoPosition = PhotoPosition.getPhotoPosition(source.readInt())
        this.photoFileName = source.readString() ?: ""
        // The timestamps come back as Serializable objects cast to nullable Calendar, so null
        // round-trips.
        this.createDatetime = source.readSerializable() as Calendar?
        this.lastUpdate = source.readSerializable() as Calendar?
        this.historyId = source.readLong()
    }

    // Alpha byte of an ARGB color, taken from its zero-padded hex form
    private fun getAlpha(color: Int): Int {
        // For a negative Int, %x gives all eight digits: 0xFFE5E5E4 gives "ffe5e5e4", alpha "ff" =
        // 255. A positive value such as 0x00123456 gives "123456", which is padded to "00123456",
        // so alpha = 0.
        var h = String.format("%x", color)
        for (i in 0 until 8-h.length) h = "0$h"
        return Integer.decode("0x" + h.substring(h.length-8, h.length-6))
    }

    /**
     * Copies by reading this object's DTO and assigning it to a new Sticky. Every field,
     * timestamps included, passes through the same conversion the dto property uses.
     */
    fun clone(): Sticky {
        val ret = Sticky()
        ret.dto = dto
        return ret
    }

    /**
     * No file descriptors are written, so the flags are 0.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Each get builds a new StickyDto. Booleans become 0/1 Longs and enums become their number
     * codes. The setter reverses this, with unknown codes going to enum defaults and any nonzero
     * flag read as true.
     */
    var dto: StickyDto
        get() {
            val dtoSticky = StickyDto()

            dtoSticky.widgetId = widgetId
            dtoSticky.text = text
            dtoSticky.textAlign = textAlign.number.toLong()
            dtoSticky.textSize = textSize
            dtoSticky.textColor = textColor
            dtoSticky.textBold = (if (isTextBold) 1 else 0).toLong()
            dtoSticky.textItalic = (if (isTextItalic) 1 else 0).toLong()
            dtoSticky.paperColor = paperColor
            dtoSticky.paperShadow = (if (isPaperShadow) 1 else 0).toLong()
            dtoSticky.photoPosition = photoPosition.number.toLong()
            dtoSticky.photoFileName = photoFileName
            // Timestamps are stored as the strings that DBDao produces and are parsed back with
            // DBDao.getCalendar in the setter.
            dtoSticky.createDatetime = DBDao.getDBDateTimeString(createDatetime)
            dtoSticky.lastUpdate = DBDao.getDBDateTimeString(lastUpdate)
            dtoSticky.historyID = historyId

            return dtoSticky
        }
        set(dtoSticky) {
            widgetId = dtoSticky.widgetId
            text = dtoSticky.text
            // An out-of-range stored code becomes START and photo position becomes NONE, so a bad
            // row still loads.
            textAlign = TextAlign.getTextAlign(dtoSticky.textAlign.toInt())
            textSize = dtoSticky.textSize
            textColor = dtoSticky.textColor
            isTextBold = dtoSticky.textBold != 0L
            isTextItalic = dtoSticky.textItalic != 0L
            paperColor = dtoSticky.paperColor
            isPaperShadow = dtoSticky.paperShadow != 0L
            photoPosition = PhotoPosition.getPhotoPosition(dtoSticky.photoPosition.toInt())
            photoFileName = dtoSticky.photoFileName
            createDatetime = DBDao.getCalendar(dtoSticky.createDatetime)
            lastUpdate = DBDao.getCalendar(dtoSticky.lastUpdate)
            historyId = dtoSticky.historyID
        }

    /**
     * The getter reads the top byte of the low 32 bits through getAlpha.
     */
    var paperColorAlpha: Int
        get() = getAlpha(paperColor.toInt())
        set(alpha) {
            // alpha * 0x1000000 is Int math, so alpha 0x80 gives Int.MIN_VALUE, which is
            // sign-extended when added to the Long. Example: paper 0xFFE5E5E4 with alpha 0x80
            // gives low bits 0x80E5E5E4. The alpha setter needs alpha in 0..255, because other
            // values change bits beyond the alpha byte.
            paperColor = alpha * 0x1000000 + (paperColor and 0xFFFFFFL)
        }
    // RGB part of the paper color, returned with full alpha
    var paperColorRGB: Int
        get() = (paperColor.toInt() and 0xFFFFFF) - 0x1000000
        set(rgb) {
            // Keeps every bit above the low 24, which are the alpha and any sign extension, and
            // replaces the low 24 with rgb's. Example: paper 0x80E5E5E4 with rgb 0x123456 gives
            // 0x80123456.
            paperColor =
                (paperColor and (0xFFFFFFL.inv())) + (rgb and 0xFFFFFF)
        }

    /**
     * Enums go out as their Int codes, booleans as single bytes and Calendars as Serializable. Any
     * change here must be mirrored in the Parcel constructor.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(widgetId)
        out.writeString(text)
        out.writeInt(textAlign.number)
        out.writeLong(textSize)
        out.writeLong(textColor)
        out.writeByte((if (isTextBold) 1 else 0).toByte())
        out.writeByte((if (isTextItalic) 1 else 0).toByte())
        out.writeLong(paperColor)
        out.writeByte((if (isPaperShadow) 1 else 0).toByte())
        out.writeInt(photoPosition.number)
        out.writeString(photoFileName)
        out.writeSerializable(createDatetime)
        out.writeSerializable(lastUpdate)
        out.writeLong(historyId)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Sticky> = object : Parcelable.Creator<Sticky> {
            // Delegates to the private constructor, which reads fields in write order.
            override fun createFromParcel(`in`: Parcel): Sticky {
                return Sticky(`in`)
            }

            // Returns an array of nulls of the requested size, for the framework to fill.
            override fun newArray(size: Int): Array<Sticky?> {
                return arrayOfNulls(size)
            }
        }
    }
}
