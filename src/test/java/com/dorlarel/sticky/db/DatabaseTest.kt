/*
 * Tests the SQLite layer through DBOpenHelper and DBDao, against the database file in
 * Robolectric's per-test folder; setUp clears the helper singleton before each test. The tests
 * cover a fresh install at version 8 and a version 1 file upgraded step by step. They also cover
 * the blank sticky returned for a widget with no row, insert-then-update saves, and default colour
 * palettes. Two more check trimming of past stickies to a preference-set maximum and the
 * date-to-string round trip DBDao uses for stored times. tableNames reads sqlite_master, so schema
 * checks rely on no DAO query.
 */
package com.dorlarel.sticky.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.dorlarel.sticky.R
import com.dorlarel.sticky.pref.PrefIO
import com.dorlarel.sticky.resetDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * These are the five tables a version 8 schema must have. Checks use containsAll, so other
     * tables may also exist.
     */
    private val tables = listOf("sticky_list", "history_list", "past_sticky_list", "color_palette_text", "color_palette_bg")

    @Before
    fun setUp() {
        resetDatabase()
    }

    private fun tableNames(db: SQLiteDatabase): List<String> {
        db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null).use { cursor ->
            val names = ArrayList<String>()
            while (cursor.moveToNext()) names.add(cursor.getString(0))
            return names
        }
    }

    @Test
    fun newInstallCreatesTheVersion8Schema() {
        // With no file present, the helper has to create the schema directly at version 8.
        val db = DBOpenHelper.getInstance(context)!!.readableDatabase
        assertEquals(8, db.version)
        assertTrue(tableNames(db).containsAll(tables))
    }

    @Test
    fun version1DatabaseUpgradesStepByStep() {
        // The file is written before the helper opens anything, so the helper finds an existing
        // version 1 database and must run its upgrades.
        val file = context.getDatabasePath("sticky.db")
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL("CREATE TABLE sticky_list (widget_id INTEGER PRIMARY KEY, text TEXT, text_align INTEGER, " +
                    "text_size INTEGER, text_color INTEGER, paper INTEGER)")
            // Each row uses different old values in text_align, text_size, text_color and paper,
            // so the upgrade's mapping of every column is exercised.
            old.execSQL("INSERT INTO sticky_list VALUES (1, 'one', 1, 0, 13, 0)")
            old.execSQL("INSERT INTO sticky_list VALUES (2, 'two', 2, 4, 51, 18)")
            old.execSQL("INSERT INTO sticky_list VALUES (3, 'three', 0, 12, 60, 53)")
            old.execSQL("INSERT INTO sticky_list VALUES (4, 'four', 0, 7, 1, 1)")
            // Setting the version to 1 tells the helper which upgrade step to start from.
            old.version = 1
        }

        val db = DBOpenHelper.getInstance(context)!!.readableDatabase
        assertEquals(8, db.version)
        assertTrue(tableNames(db).containsAll(tables))

        // Expected text size, text ARGB and paper ARGB after the upgrade, one triple per row in
        // widget id order. The paper values' high byte is alpha, which is 0xFF for rows 1 and 4
        // and 0xCC for rows 2 and 3.
        val expected = listOf(
            Triple(14L, 0xFFE53935.toInt(), 0xFFE5E5E4.toInt()),
            Triple(26L, 0xFFFF80AB.toInt(), 0xCCE5E5E4.toInt()),
            Triple(12L, 0xFF212121.toInt(), 0xCCFA339E.toInt()),
            Triple(14L, 0xFFFAFAFA.toInt(), 0xFF373736.toInt()))
        expected.forEachIndexed { i, (size, textColor, paper) ->
            val sticky = Sticky()
            sticky.dto = DBDao.findWidgetIdSticky(context, i + 1)
            assertEquals(size, sticky.textSize)
            assertEquals(textColor, sticky.textColor.toInt())
            assertEquals(paper, sticky.paperColor.toInt())
            // No version 1 row held a shadow value, yet every upgraded row must come out with the
            // shadow on.
            assertTrue(sticky.isPaperShadow)
        }
        assertEquals("two", DBDao.findWidgetIdSticky(context, 2).text)
        // Old text_align 2 of row two must read back as TextAlign.END, and its text must be
        // unchanged.
        assertEquals(Sticky.TextAlign.END.number.toLong(), DBDao.findWidgetIdSticky(context, 2).textAlign)
    }

    @Test
    fun widgetWithNoRowReadsAsANewStickyAndSaveInsertsThenUpdates() {
        // No row exists for widget 9, so the DAO returns a blank sticky carrying the requested id,
        // with empty text.
        val dto = DBDao.findWidgetIdSticky(context, 9)
        assertEquals(9L, dto.widgetId)
        assertEquals("", dto.text)
        dto.text = "first"
        DBDao.saveSticky(context, dto)
        dto.text = "second"
        // The second save of the same widget id must update, not add a row; the count of 1 below
        // confirms it.
        DBDao.saveSticky(context, dto)
        assertEquals("second", DBDao.findWidgetIdSticky(context, 9).text)
        DBOpenHelper.getInstance(context)!!.readableDatabase.rawQuery("SELECT COUNT(*) FROM sticky_list", null).use {
            it.moveToFirst()
            assertEquals(1, it.getInt(0))
        }
    }

    @Test
    fun emptyPalettesReadAsTheDefaultsInSortedOrder() {
        val text = DBDao.findColorPaletteTextSorted(context)
        // With no stored rows, the text palette falls back to 52 default colours in
        // getSortedTextColor order, numbered 0 to 51. The paper palette gives 37 defaults.
        assertEquals((0..51).map { Sticky.TextColor.getSortedTextColor(it).color.toLong() }, text.map { it.color })
        assertEquals((0..51).map { it.toLong() }, text.map { it.number })
        val paper = DBDao.findColorPaletteBGSorted(context)
        assertEquals((0..36).map { Sticky.PaperColorType.getSortedPaperColorType(it).color.toLong() }, paper.map { it.color })
    }

    @Test
    fun paletteDeleteAllThenInsertsReadBackInNumberOrder() {
        fun item(number: Long, color: Long) = ColorItemDto().also { it.number = number; it.color = color }
        DBDao.insertColorPaletteBG(context, item(0, 0xFF000001))
        // The delete-all must remove the earlier row. The later rows go in out of order, so the
        // sorted read has to order them by number.
        DBDao.deleteColorPaletteBGAll(context)
        DBDao.insertColorPaletteBG(context, item(2, 0xFF000022))
        DBDao.insertColorPaletteBG(context, item(0, 0xFF000000))
        DBDao.insertColorPaletteBG(context, item(1, 0xFF000011))
        assertEquals(listOf(0xFF000000, 0xFF000011, 0xFF000022), DBDao.findColorPaletteBGSorted(context).map { it.color })
        // Only the background table was touched, so the text palette still reads as its 52
        // defaults.
        assertEquals(52, DBDao.findColorPaletteTextSorted(context).size)
    }

    @Test
    fun pastStickiesKeepOnlyTheNewestMax() {
        // Caps kept past stickies at 3 through the same preference key the max count is stored
        // under.
        PrefIO.setInteger(context, context.getString(R.string.preference_key_max_past_stickies_count), 3)
        // Insert order is shuffled so that only the timestamps decide which rows survive: the
        // three newest, from 10, 20 and 30 minutes ago.
        for (minutesAgo in listOf(50, 10, 40, 20, 30)) {
            val pastSticky = PastSticky()
            pastSticky.sticky.text = "$minutesAgo"
            val date = Calendar.getInstance()
            date.add(Calendar.MINUTE, -minutesAgo)
            pastSticky.sticky.createDatetime = date
            pastSticky.sticky.lastUpdate = date
            DBDao.insertPastSticky(context, pastSticky.getDto())
        }
        // The texts are compared as a set, so the order findPastStickies returns does not matter.
        assertEquals(setOf("10", "20", "30"), DBDao.findPastStickies(context).map { it.text }.toSet())
    }

    @Test
    fun datesSurviveTheStringRoundTrip() {
        val date = Calendar.getInstance()
        // A time with non-zero seconds and milliseconds shows whether the string format loses any
        // field down to the millisecond.
        date.set(2024, Calendar.FEBRUARY, 29, 23, 59, 58)
        date.set(Calendar.MILLISECOND, 7)
        val text = DBDao.getDBDateTimeString(date)
        assertEquals(date.timeInMillis, DBDao.getCalendar(text)!!.timeInMillis)
        val later = date.clone() as Calendar
        later.add(Calendar.MILLISECOND, 1)
        // A time one millisecond later must give a greater string, so stored date strings compare
        // in time order.
        assertTrue(DBDao.getDBDateTimeString(later) > text)
        // Null writes as an empty string, and empty or unparsable strings read back as null rather
        // than throwing.
        assertEquals("", DBDao.getDBDateTimeString(null))
        assertNull(DBDao.getCalendar(""))
        assertNull(DBDao.getCalendar("not a date"))
    }
}
