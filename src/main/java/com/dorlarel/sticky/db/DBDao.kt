/*
 * Builds the schema text that DBOpenHelper runs and performs every query of the app. Each call
 * fetches the database through DBOpenHelper.getInstance and closes its cursors with `use`. Two
 * tables are keyed differently: sticky rows by widget id, and past stickies and palette rows by
 * autoincrement id. Past stickies are trimmed to a preference-set count by last update. Palette
 * reads fall back to built-in colours when a table is empty, and date columns hold text in one
 * fixed format.
 */
package com.dorlarel.sticky.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import com.dorlarel.sticky.R
import com.dorlarel.sticky.pref.PrefIO
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * DBアクセス。
 * Schema text for DBOpenHelper and every read and write of the app, through DBOpenHelper.getInstance.
 */
object DBDao {
    /**
     * Table names are shared by the CREATE statements and the queries. Renaming one needs an
     * upgrade step in DBOpenHelper.
     */
    private const val TABLE_STICKY = "sticky_list"
    private const val TABLE_HISTORY = "history_list"
    private const val TABLE_PAST_STICKY = "past_sticky_list"
    private const val TABLE_COLOR_PALETTE_TEXT = "color_palette_text"
    private const val TABLE_COLOR_PALETTE_BG = "color_palette_bg"

    /** Sortable as text, so newer dates compare greater. */
    private const val DB_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS"

    /**
     * How many default entries are generated when a palette table is empty. The indexes 0 until
     * count are passed to getSortedTextColor and getSortedPaperColorType, and the tests expect 52
     * text colours.
     */
    private const val TEXT_COLOR_COUNT = 52
    private const val PAPER_COLOR_COUNT = 37

    /** sticky_list in the column order of its upgrade steps (version 1, then versions 3 to 6). */
    fun createTableSticky(): String {
        // widget_id is the primary key, so each widget has at most one row. The colour column here
        // is `paper` and the file column is `photo_filename`, while past_sticky_list names them
        // `paper_color` and `photo_file_name`.
        return "CREATE TABLE $TABLE_STICKY (" +
                "widget_id INTEGER PRIMARY KEY, " +
                "text TEXT NOT NULL DEFAULT '', " +
                "text_align INTEGER NOT NULL DEFAULT 0, " +
                "text_size INTEGER NOT NULL DEFAULT 14, " +
                "text_color INTEGER NOT NULL DEFAULT 0, " +
                "paper INTEGER NOT NULL DEFAULT 0, " +
                "photo_position INTEGER NOT NULL DEFAULT 0, " +
                "photo_filename TEXT NOT NULL DEFAULT '', " +
                "create_datetime TEXT NOT NULL DEFAULT '', " +
                "last_update TEXT NOT NULL DEFAULT '', " +
                "text_bold INTEGER NOT NULL DEFAULT 0, " +
                "text_italic INTEGER NOT NULL DEFAULT 0, " +
                "history_id INTEGER NOT NULL DEFAULT -1, " +
                "paper_shadow INTEGER NOT NULL DEFAULT 1);"
    }

    /**
     * Every column has a default, so an insert may omit any of them. `id` is assigned by
     * AUTOINCREMENT.
     */
    fun createTableHistory(): String {
        return "CREATE TABLE $TABLE_HISTORY (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "widget_id INTEGER NOT NULL DEFAULT -1, " +
                "history_type INTEGER NOT NULL DEFAULT 0, " +
                "id_previous INTEGER NOT NULL DEFAULT -1, " +
                "id_next INTEGER NOT NULL DEFAULT -1, " +
                "number_before INTEGER NOT NULL DEFAULT -1, " +
                "number_after INTEGER NOT NULL DEFAULT -1, " +
                "text_before TEXT NOT NULL DEFAULT '', " +
                "text_after TEXT NOT NULL DEFAULT '');"
    }

    /**
     * Mirrors the style columns of sticky_list without widget_id, under its own autoincrement id.
     * insertPastSticky orders by last_update and id to trim the table.
     */
    fun createTablePastSticky(): String {
        return "CREATE TABLE $TABLE_PAST_STICKY (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "text TEXT NOT NULL DEFAULT '', " +
                "text_align INTEGER NOT NULL DEFAULT 0, " +
                "text_size INTEGER NOT NULL DEFAULT 14, " +
                "text_color INTEGER NOT NULL DEFAULT 0, " +
                "text_bold INTEGER NOT NULL DEFAULT 0, " +
                "text_italic INTEGER NOT NULL DEFAULT 0, " +
                "paper_color INTEGER NOT NULL DEFAULT 0, " +
                "paper_shadow INTEGER NOT NULL DEFAULT 1, " +
                "photo_position INTEGER NOT NULL DEFAULT 0, " +
                "photo_file_name TEXT NOT NULL DEFAULT '', " +
                "create_datetime TEXT NOT NULL DEFAULT '', " +
                "last_update TEXT NOT NULL DEFAULT '', " +
                "history_id INTEGER NOT NULL DEFAULT -1);"
    }

    fun createTableColorPaletteText(): String {
        return createTableColorPalette(TABLE_COLOR_PALETTE_TEXT)
    }

    fun createTableColorPaletteBG(): String {
        return createTableColorPalette(TABLE_COLOR_PALETTE_BG)
    }

    /**
     * Text and paper palettes share one layout. `number` is the sort key used by
     * findColorPaletteSorted.
     */
    private fun createTableColorPalette(table: String): String {
        return "CREATE TABLE $table (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "number INTEGER NOT NULL DEFAULT -1, " +
                "color INTEGER NOT NULL DEFAULT -1, " +
                "type INTEGER NOT NULL DEFAULT -1, " +
                "category INTEGER NOT NULL DEFAULT -1);"
    }

    /** DB保存用の日時文字列。nullは空文字。 */
    fun getDBDateTimeString(calendar: Calendar?): String {
        // Null is written as an empty string. The columns are NOT NULL, so null cannot be stored.
        if (calendar == null) {
            return ""
        }
        // Locale.US keeps the digits ASCII. The zero-padded fields make text order equal time
        // order, which the ORDER BY last_update in insertPastSticky relies on.
        return SimpleDateFormat(DB_DATE_TIME_FORMAT, Locale.US).format(calendar.time)
    }

    /** DB保存用の日時文字列から日時へ。読めない文字列はnull。 */
    fun getCalendar(dateTime: String): Calendar? {
        return try {
            // Text not in DB_DATE_TIME_FORMAT makes parse throw ParseException, which is caught
            // below as null. The elvis covers a null Date.
            val date = SimpleDateFormat(DB_DATE_TIME_FORMAT, Locale.US).parse(dateTime) ?: return null
            val calendar = Calendar.getInstance()
            calendar.time = date
            calendar
        } catch (e: ParseException) {
            null
        }
    }

    /** The widget's sticky, or a new one for that widget id when none is stored. */
    fun findWidgetIdSticky(context: Context, widgetId: Int): StickyDto {
        // The `!!` throws if getInstance returns null.
        val db = DBOpenHelper.getInstance(context)!!.readableDatabase
        db.rawQuery("SELECT * FROM $TABLE_STICKY WHERE widget_id = ?", arrayOf(widgetId.toString())).use { cursor ->
            val dto = StickyDto()
            // The id is set before the row check, so a new sticky already belongs to its widget
            // when saveSticky later inserts it.
            dto.widgetId = widgetId.toLong()
            // No matching row leaves every other field at its StickyDto default. The primary key
            // means at most one row matches.
            if (cursor.moveToFirst()) {
                dto.text = cursor.getString(cursor.getColumnIndexOrThrow("text"))
                dto.textAlign = cursor.getLong(cursor.getColumnIndexOrThrow("text_align"))
                dto.textSize = cursor.getLong(cursor.getColumnIndexOrThrow("text_size"))
                dto.textColor = cursor.getLong(cursor.getColumnIndexOrThrow("text_color"))
                dto.textBold = cursor.getLong(cursor.getColumnIndexOrThrow("text_bold"))
                dto.textItalic = cursor.getLong(cursor.getColumnIndexOrThrow("text_italic"))
                // Reads the `paper` column. Past stickies use `paper_color`, so mapping code
                // cannot be shared between the two tables.
                dto.paperColor = cursor.getLong(cursor.getColumnIndexOrThrow("paper"))
                dto.paperShadow = cursor.getLong(cursor.getColumnIndexOrThrow("paper_shadow"))
                dto.photoPosition = cursor.getLong(cursor.getColumnIndexOrThrow("photo_position"))
                dto.photoFileName = cursor.getString(cursor.getColumnIndexOrThrow("photo_filename"))
                dto.createDatetime = cursor.getString(cursor.getColumnIndexOrThrow("create_datetime"))
                dto.lastUpdate = cursor.getString(cursor.getColumnIndexOrThrow("last_update"))
                dto.historyID = cursor.getLong(cursor.getColumnIndexOrThrow("history_id"))
            }
            return dto
        }
    }

    /** Writes the sticky to its widget's row, inserting the row when there is none. */
    fun saveSticky(context: Context, dto: StickyDto) {
        // The `!!` throws if getInstance returns null.
        val db = DBOpenHelper.getInstance(context)!!.writableDatabase
        val cvs = ContentValues()
        // widget_id is included so the fallback insert creates the row under the same key the
        // update searched for.
        cvs.put("widget_id", dto.widgetId)
        cvs.put("text", dto.text)
        cvs.put("text_align", dto.textAlign)
        cvs.put("text_size", dto.textSize)
        cvs.put("text_color", dto.textColor)
        cvs.put("paper", dto.paperColor)
        cvs.put("photo_position", dto.photoPosition)
        cvs.put("photo_filename", dto.photoFileName)
        cvs.put("create_datetime", dto.createDatetime)
        cvs.put("last_update", dto.lastUpdate)
        cvs.put("text_bold", dto.textBold)
        cvs.put("text_italic", dto.textItalic)
        cvs.put("history_id", dto.historyID)
        cvs.put("paper_shadow", dto.paperShadow)
        // An upsert done as two statements. When update reports zero rows changed, the row is
        // inserted. For example, the first save of a new widget updates nothing and then inserts.
        if (db.update(TABLE_STICKY, cvs, "widget_id = ?", arrayOf(dto.widgetId.toString())) == 0) {
            db.insert(TABLE_STICKY, null, cvs)
        }
    }

    fun findPastStickies(context: Context): ArrayList<PastStickyDto> {
        val db = DBOpenHelper.getInstance(context)!!.readableDatabase
        val list = ArrayList<PastStickyDto>()
        // The query has no ORDER BY, and each row becomes one dto with every column copied.
        db.rawQuery("SELECT * FROM $TABLE_PAST_STICKY", null).use { cursor ->
            while (cursor.moveToNext()) {
                val dto = PastStickyDto()
                dto.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"))
                dto.text = cursor.getString(cursor.getColumnIndexOrThrow("text"))
                dto.textAlign = cursor.getLong(cursor.getColumnIndexOrThrow("text_align"))
                dto.textSize = cursor.getLong(cursor.getColumnIndexOrThrow("text_size"))
                dto.textColor = cursor.getLong(cursor.getColumnIndexOrThrow("text_color"))
                dto.textBold = cursor.getLong(cursor.getColumnIndexOrThrow("text_bold"))
                dto.textItalic = cursor.getLong(cursor.getColumnIndexOrThrow("text_italic"))
                dto.paperColor = cursor.getLong(cursor.getColumnIndexOrThrow("paper_color"))
                dto.paperShadow = cursor.getLong(cursor.getColumnIndexOrThrow("paper_shadow"))
                dto.photoPosition = cursor.getLong(cursor.getColumnIndexOrThrow("photo_position"))
                dto.photoFileName = cursor.getString(cursor.getColumnIndexOrThrow("photo_file_name"))
                dto.createDatetime = cursor.getString(cursor.getColumnIndexOrThrow("create_datetime"))
                dto.lastUpdate = cursor.getString(cursor.getColumnIndexOrThrow("last_update"))
                dto.historyID = cursor.getLong(cursor.getColumnIndexOrThrow("history_id"))
                list.add(dto)
            }
        }
        return list
    }

    /** Adds a past sticky, then keeps only the newest max_past_stickies_count rows. */
    fun insertPastSticky(context: Context, dto: PastStickyDto) {
        val db = DBOpenHelper.getInstance(context)!!.writableDatabase
        val cvs = ContentValues()
        // `id` is left out, so AUTOINCREMENT assigns a new one and each call adds a row even for
        // identical content.
        cvs.put("text", dto.text)
        cvs.put("text_align", dto.textAlign)
        cvs.put("text_size", dto.textSize)
        cvs.put("text_color", dto.textColor)
        cvs.put("text_bold", dto.textBold)
        cvs.put("text_italic", dto.textItalic)
        cvs.put("paper_color", dto.paperColor)
        cvs.put("paper_shadow", dto.paperShadow)
        cvs.put("photo_position", dto.photoPosition)
        cvs.put("photo_file_name", dto.photoFileName)
        cvs.put("create_datetime", dto.createDatetime)
        cvs.put("last_update", dto.lastUpdate)
        cvs.put("history_id", dto.historyID)
        db.insert(TABLE_PAST_STICKY, null, cvs)

        // The limit comes from preferences, defaulting to PrefIO.PAST_STICKIES_COUNT_MAX.
        val max = PrefIO.getInteger(
            context,
            context.getString(R.string.preference_key_max_past_stickies_count),
            PrefIO.PAST_STICKIES_COUNT_MAX
        )
        // Keeps the `max` rows with the latest last_update, breaking ties by the larger id. With
        // max 3 and four rows, the row with the oldest last_update is removed. A max of 0 removes
        // every row, including the one just inserted.
        db.execSQL(
            "DELETE FROM $TABLE_PAST_STICKY WHERE id NOT IN " +
                    "(SELECT id FROM $TABLE_PAST_STICKY ORDER BY last_update DESC, id DESC LIMIT ?)",
            arrayOf<Any>(max)
        )
    }

    /** The text palette by number; an empty table reads as the default text colours. */
    fun findColorPaletteTextSorted(context: Context): ArrayList<ColorItemDto> {
        // An empty table means the palette was never saved. The returned defaults are not written
        // back.
        val list = findColorPaletteSorted(context, TABLE_COLOR_PALETTE_TEXT)
        if (list.isEmpty()) {
            for (i in 0 until TEXT_COLOR_COUNT) {
                // Only number and colour are set. The other fields keep the ColorItemDto defaults.
                list.add(defaultColorItem(i, Sticky.TextColor.getSortedTextColor(i).color))
            }
        }
        return list
    }

    /** The paper palette by number; an empty table reads as the default paper colours. */
    fun findColorPaletteBGSorted(context: Context): ArrayList<ColorItemDto> {
        val list = findColorPaletteSorted(context, TABLE_COLOR_PALETTE_BG)
        if (list.isEmpty()) {
            for (i in 0 until PAPER_COLOR_COUNT) {
                list.add(defaultColorItem(i, Sticky.PaperColorType.getSortedPaperColorType(i).color))
            }
        }
        return list
    }

    /**
     * Empties the text palette. After this, findColorPaletteTextSorted returns the defaults again
     * until rows are inserted.
     */
    fun deleteColorPaletteTextAll(context: Context) {
        DBOpenHelper.getInstance(context)!!.writableDatabase.delete(TABLE_COLOR_PALETTE_TEXT, null, null)
    }

    fun deleteColorPaletteBGAll(context: Context) {
        DBOpenHelper.getInstance(context)!!.writableDatabase.delete(TABLE_COLOR_PALETTE_BG, null, null)
    }

    /**
     * No method replaces a palette in one step. With these members, rewriting a palette means a
     * delete-all followed by one insert per colour.
     */
    fun insertColorPaletteText(context: Context, dto: ColorItemDto) {
        insertColorPalette(context, TABLE_COLOR_PALETTE_TEXT, dto)
    }

    fun insertColorPaletteBG(context: Context, dto: ColorItemDto) {
        insertColorPalette(context, TABLE_COLOR_PALETTE_BG, dto)
    }

    private fun defaultColorItem(number: Int, color: Int): ColorItemDto {
        val dto = ColorItemDto()
        dto.number = number.toLong()
        dto.color = color.toLong()
        return dto
    }

    private fun findColorPaletteSorted(context: Context, table: String): ArrayList<ColorItemDto> {
        val db = DBOpenHelper.getInstance(context)!!.readableDatabase
        val list = ArrayList<ColorItemDto>()
        // Columns are read by position 0 to 4, so the SELECT list and the getLong indexes below
        // must stay in the same order.
        db.rawQuery("SELECT id, number, color, type, category FROM $table ORDER BY number", null).use { cursor: Cursor ->
            while (cursor.moveToNext()) {
                val dto = ColorItemDto()
                dto.id = cursor.getLong(0)
                dto.number = cursor.getLong(1)
                dto.color = cursor.getLong(2)
                dto.type = cursor.getLong(3)
                dto.category = cursor.getLong(4)
                list.add(dto)
            }
        }
        return list
    }

    /**
     * `id` is omitted so AUTOINCREMENT assigns it, and nothing stops two rows from sharing a
     * `number`.
     */
    private fun insertColorPalette(context: Context, table: String, dto: ColorItemDto) {
        val cvs = ContentValues()
        cvs.put("number", dto.number)
        cvs.put("color", dto.color)
        cvs.put("type", dto.type)
        cvs.put("category", dto.category)
        DBOpenHelper.getInstance(context)!!.writableDatabase.insert(table, null, cvs)
    }
}
