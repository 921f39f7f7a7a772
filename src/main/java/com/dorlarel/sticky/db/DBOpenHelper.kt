/*
 * Opens the sticky.db SQLite database and brings it to schema version 8. When no database file
 * exists, onCreate builds all five tables from DBDao's create statements. An older file goes
 * through onUpgrade instead, which applies every versioned step above the stored version in
 * ascending order. The version-2 step rewrites existing rows in place, turning small index codes
 * for text size, text color and paper color into point sizes and ARGB values; the later steps only
 * add columns or tables. Callers share one helper through getInstance.
 */
package com.dorlarel.sticky.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DBOpenHelper(context: Context) :
    SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    /**
     * Reads every sticky_list row into memory and closes the cursor before any update runs, so no
     * cursor is open while rows are rewritten. Columns are read by position 0 to 5, which relies
     * on the table's column order at version 1.
     */
    private fun upgradeToDBVer2(db: SQLiteDatabase) {
        val dataList = ArrayList<StickyDto>()

        var cursor: Cursor? = null
        try {
            val SQL = "SELECT * FROM sticky_list ORDER BY  widget_id"
            cursor = db.rawQuery(SQL, null)
            // A null cursor is turned into an exception so the catch below handles it like a
            // failed query, which leaves the list empty and makes the loop below do nothing.
            if (cursor == null) {
                throw NullPointerException()
            }
            if (cursor.moveToFirst()) {
                do {
                    val dto = StickyDto()
                    dto.widgetId = cursor.getLong(0)
                    dto.text = cursor.getString(1)
                    dto.textAlign = cursor.getLong(2)
                    dto.textSize = cursor.getLong(3)
                    dto.textColor = cursor.getLong(4)
                    dto.paperColor = cursor.getLong(5)
                    dataList.add(dto)
                } while (cursor.moveToNext())
            }
        } catch (e: Exception) {
            // Read errors are only printed. Rows collected before the failure are still converted
            // below, and the upgrade carries on.
            e.printStackTrace()
        } finally {
            // Closing in finally releases the cursor whether or not the read succeeded.
            if (cursor != null) cursor.close()
        }

        for (dto in dataList) {
            // Values of 10 or more are kept unchanged. Values 0 to 4 become fixed sizes, e.g. 2
            // becomes 20. Any other value below 10, including negatives, becomes 14.
            if (dto.textSize < 10) {
                when (dto.textSize.toInt()) {
                    0 -> dto.textSize = 14
                    1 -> dto.textSize = 18
                    2 -> dto.textSize = 20
                    3 -> dto.textSize = 22
                    4 -> dto.textSize = 26
                    else -> dto.textSize = 14
                }
            }
            // Indexes 0 to 51 each pick a fixed ARGB value, e.g. 2 becomes 0xFFEC407A. Any other
            // index falls back to the same value as index 0. toInt keeps only the low 32 bits of
            // the stored long.
            when (dto.textColor.toInt()) {
                0 -> dto.textColor = 0xFF212121 // Color.parseColor("#212121")
                1 -> dto.textColor = 0xFFFAFAFA // Color.parseColor("#FAFAFA")
                2 -> dto.textColor = 0xFFEC407A // Color.parseColor("#EC407A")
                3 -> dto.textColor = 0xFFCB7592 // Color.parseColor("#CB7592")
                4 -> dto.textColor = 0xFFF57C00 // Color.parseColor("#F57C00")
                5 -> dto.textColor = 0xFFD5985A // Color.parseColor("#D5985A")
                6 -> dto.textColor = 0xFF7AAC35 // Color.parseColor("#7AAC35")
                7 -> dto.textColor = 0xFF549F98 // Color.parseColor("#549F98")
                8 -> dto.textColor = 0xFF319DF4 // Color.parseColor("#319DF4")
                9 -> dto.textColor = 0xFF7D8ABF // Color.parseColor("#7D8ABF")
                10 -> dto.textColor = 0xFF757575 // Color.parseColor("#757575")
                11 -> dto.textColor = 0xFFBDBDBD // Color.parseColor("#BDBDBD")
                12 -> dto.textColor = 0xFFC51162 // Color.parseColor("#C51162")
                13 -> dto.textColor = 0xFFE53935 // Color.parseColor("#E53935")
                14 -> dto.textColor = 0xFFFF5252 // Color.parseColor("#FF5252")
                15 -> dto.textColor = 0xFFD87C7C // Color.parseColor("#D87C7C")
                16 -> dto.textColor = 0xFFE65100 // Color.parseColor("#E65100")
                17 -> dto.textColor = 0xFFFFB300 // Color.parseColor("#FFB300")
                18 -> dto.textColor = 0xFFFFCA28 // Color.parseColor("#FFCA28")
                19 -> dto.textColor = 0xFFD6BC6A // Color.parseColor("#D6BC6A")
                20 -> dto.textColor = 0xFFAFB42B // Color.parseColor("#AFB42B")
                21 -> dto.textColor = 0xFFC0CA33 // Color.parseColor("#C0CA33")
                22 -> dto.textColor = 0xFFB6BB6F // Color.parseColor("#B6BB6F")
                23 -> dto.textColor = 0xFF689F38 // Color.parseColor("#689F38")
                24 -> dto.textColor = 0xFF95AE72 // Color.parseColor("#95AE72")
                25 -> dto.textColor = 0xFF00796B // Color.parseColor("#00796B")
                26 -> dto.textColor = 0xFF009688 // Color.parseColor("#009688")
                27 -> dto.textColor = 0xFF0277BD // Color.parseColor("#0277BD")
                28 -> dto.textColor = 0xFF6FA5D1 // Color.parseColor("#6FA5D1")
                29 -> dto.textColor = 0xFF3949AB // Color.parseColor("#3949AB")
                30 -> dto.textColor = 0xFF5069D3 // Color.parseColor("#5069D3")
                31 -> dto.textColor = 0xFF7B1FA2 // Color.parseColor("#7B1FA2")
                32 -> dto.textColor = 0xFFAB47BC // Color.parseColor("#AB47BC")
                33 -> dto.textColor = 0xFFAC7AB5 // Color.parseColor("#AC7AB5")
                34 -> dto.textColor = 0xFFB71C1C // Color.parseColor("#B71C1C")
                35 -> dto.textColor = 0xFFBF360C // Color.parseColor("#BF360C")
                36 -> dto.textColor = 0xFF827717 // Color.parseColor("#827717")
                37 -> dto.textColor = 0xFF33691E // Color.parseColor("#33691E")
                38 -> dto.textColor = 0xFF006064 // Color.parseColor("#006064")
                39 -> dto.textColor = 0xFF01579B // Color.parseColor("#01579B")
                40 -> dto.textColor = 0xFF1A237E // Color.parseColor("#1A237E")
                41 -> dto.textColor = 0xFF4A148C // Color.parseColor("#4A148C")
                42 -> dto.textColor = 0xFF880E4F // Color.parseColor("#880E4F")
                43 -> dto.textColor = 0xFFFF8A80 // Color.parseColor("#FF8A80")
                44 -> dto.textColor = 0xFFFF9E80 // Color.parseColor("#FF9E80")
                45 -> dto.textColor = 0xFFFFFF8D // Color.parseColor("#FFFF8D")
                46 -> dto.textColor = 0xFFCCFF90 // Color.parseColor("#CCFF90")
                47 -> dto.textColor = 0xFFA7FFEB // Color.parseColor("#A7FFEB")
                48 -> dto.textColor = 0xFF80D8FF // Color.parseColor("#80D8FF")
                49 -> dto.textColor = 0xFF8C9EFF // Color.parseColor("#8C9EFF")
                50 -> dto.textColor = 0xFFEA80FC // Color.parseColor("#EA80FC")
                51 -> dto.textColor = 0xFFFF80AB // Color.parseColor("#FF80AB")
                else -> dto.textColor = 0xFF212121 // Color.parseColor("#212121")
            }
            // The stored index is shifted up by one, so stored 0 matches case 1 and stored 53
            // matches case 54. Stored -1 lands on 0 and, like any index above 53, takes the else
            // value, which equals case 1. Cases 19 to 36 and 46 to 54 have 0xCC instead of 0xFF in
            // the top (alpha) byte.
            when (dto.paperColor.toInt() + 1) {
                1 -> dto.paperColor = 0xFFE5E5E4 // Color.parseColor("#E5E5E4")
                2 -> dto.paperColor = 0xFF373736 // Color.parseColor("#373736")
                3 -> dto.paperColor = 0xFFE3B7C6 // Color.parseColor("#E3B7C6")
                4 -> dto.paperColor = 0xFF7B2630 // Color.parseColor("#7B2630")
                5 -> dto.paperColor = 0xFFEADBB3 // Color.parseColor("#EADBB3")
                6 -> dto.paperColor = 0xFF523F3C // Color.parseColor("#523F3C")
                7 -> dto.paperColor = 0xFFD2DDC3 // Color.parseColor("#D2DDC3")
                8 -> dto.paperColor = 0xFF1F5C52 // Color.parseColor("#1F5C52")
                9 -> dto.paperColor = 0xFFBAD1E5 // Color.parseColor("#BAD1E5")
                10 -> dto.paperColor = 0xFF353C85 // Color.parseColor("#353C85")
                11 -> dto.paperColor = 0xFFBBADA8 // Color.parseColor("#BBADA8")
                12 -> dto.paperColor = 0xFFB4DBDF // Color.parseColor("#B4DBDF")
                13 -> dto.paperColor = 0xFFC1C4D9 // Color.parseColor("#C1C4D9")
                14 -> dto.paperColor = 0xFFD4BCD8 // Color.parseColor("#D4BCD8")
                15 -> dto.paperColor = 0xFF71692B // Color.parseColor("#71692B")
                16 -> dto.paperColor = 0xFF315674 // Color.parseColor("#315674")
                17 -> dto.paperColor = 0xFF462A69 // Color.parseColor("#462A69")
                18 -> dto.paperColor = 0xFF6C274C // Color.parseColor("#6C274C")
                19 -> dto.paperColor = 0xCCE5E5E4 // Color.parseColor("#CCE5E5E4")
                20 -> dto.paperColor = 0xCCE3B7C6 // Color.parseColor("#CCE3B7C6")
                21 -> dto.paperColor = 0xCCBBADA8 // Color.parseColor("#CCBBADA8")
                22 -> dto.paperColor = 0xCCEADBB3 // Color.parseColor("#CCEADBB3")
                23 -> dto.paperColor = 0xCCD2DDC3 // Color.parseColor("#CCD2DDC3")
                24 -> dto.paperColor = 0xCCB4DBDF // Color.parseColor("#CCB4DBDF")
                25 -> dto.paperColor = 0xCCBAD1E5 // Color.parseColor("#CCBAD1E5")
                26 -> dto.paperColor = 0xCCC1C4D9 // Color.parseColor("#CCC1C4D9")
                27 -> dto.paperColor = 0xCCD4BCD8 // Color.parseColor("#CCD4BCD8")
                28 -> dto.paperColor = 0xCC373736 // Color.parseColor("#CC373736")
                29 -> dto.paperColor = 0xCC7B2630 // Color.parseColor("#CC7B2630")
                30 -> dto.paperColor = 0xCC523F3C // Color.parseColor("#CC523F3C")
                31 -> dto.paperColor = 0xCC71692B // Color.parseColor("#CC71692B")
                32 -> dto.paperColor = 0xCC1F5C52 // Color.parseColor("#CC1F5C52")
                33 -> dto.paperColor = 0xCC315674 // Color.parseColor("#CC315674")
                34 -> dto.paperColor = 0xCC353C85 // Color.parseColor("#CC353C85")
                35 -> dto.paperColor = 0xCC462A69 // Color.parseColor("#CC462A69")
                36 -> dto.paperColor = 0xCC6C274C // Color.parseColor("#CC6C274C")
                37 -> dto.paperColor = 0xFFF93148 // Color.parseColor("#F93148")
                38 -> dto.paperColor = 0xFFF96549 // Color.parseColor("#F96549")
                39 -> dto.paperColor = 0xFFF8E43E // Color.parseColor("#F8E43E")
                40 -> dto.paperColor = 0xFF87F959 // Color.parseColor("#87F959")
                41 -> dto.paperColor = 0xFF32F9D6 // Color.parseColor("#32F9D6")
                42 -> dto.paperColor = 0xFF49AAF9 // Color.parseColor("#49AAF9")
                43 -> dto.paperColor = 0xFF4152F9 // Color.parseColor("#4152F9")
                44 -> dto.paperColor = 0xFF903DF9 // Color.parseColor("#903DF9")
                45 -> dto.paperColor = 0xFFFA339E // Color.parseColor("#FA339E")
                46 -> dto.paperColor = 0xCCF93148 // Color.parseColor("#CCF93148")
                47 -> dto.paperColor = 0xCCF96549 // Color.parseColor("#CCF96549")
                48 -> dto.paperColor = 0xCCF8E43E // Color.parseColor("#CCF8E43E")
                49 -> dto.paperColor = 0xCC87F959 // Color.parseColor("#CC87F959")
                50 -> dto.paperColor = 0xCC32F9D6 // Color.parseColor("#CC32F9D6")
                51 -> dto.paperColor = 0xCC49AAF9 // Color.parseColor("#CC49AAF9")
                52 -> dto.paperColor = 0xCC4152F9 // Color.parseColor("#CC4152F9")
                53 -> dto.paperColor = 0xCC903DF9 // Color.parseColor("#CC903DF9")
                54 -> dto.paperColor = 0xCCFA339E // Color.parseColor("#CCFA339E")
                else -> dto.paperColor = 0xFFE5E5E4 // Color.parseColor("#E5E5E4")
            }

            // Every column read above is written back, including widget_id with its own value.
            // Because the update is keyed only on widget_id, rows sharing a widget_id would all
            // receive the values of whichever of them is processed last.
            val cvs = ContentValues()
            cvs.put("widget_id", dto.widgetId)
            cvs.put("text", dto.text)
            cvs.put("text_align", dto.textAlign)
            cvs.put("text_size", dto.textSize)
            cvs.put("text_color", dto.textColor)
            cvs.put("paper", dto.paperColor)
            val whereClause = "widget_id = ?"
            val whereArg = arrayOf(dto.widgetId.toString())
            db.update("sticky_list", cvs, whereClause, whereArg)
        }
    }

    /**
     * Each added column is NOT NULL with a default, so existing rows get 0 or an empty string
     * without being rewritten.
     */
    private fun upgradeToDBVer3(db: SQLiteDatabase) {
        db.execSQL("ALTER TABLE sticky_list ADD COLUMN photo_position INTEGER NOT NULL DEFAULT 0;")
        db.execSQL("ALTER TABLE sticky_list ADD COLUMN photo_filename TEXT NOT NULL DEFAULT '';")
        db.execSQL("ALTER TABLE sticky_list ADD COLUMN create_datetime TEXT NOT NULL DEFAULT '';")
        db.execSQL("ALTER TABLE sticky_list ADD COLUMN last_update TEXT NOT NULL DEFAULT '';")
    }

    /**
     * Existing rows start with both text_bold and text_italic at 0.
     */
    private fun upgradeToDBVer4(db: SQLiteDatabase) {
        db.execSQL("ALTER TABLE sticky_list ADD COLUMN text_bold INTEGER NOT NULL DEFAULT 0;")
        db.execSQL("ALTER TABLE sticky_list ADD COLUMN text_italic INTEGER NOT NULL DEFAULT 0;")
    }

    /**
     * Existing rows get history_id -1 before the history table itself is created from DBDao's
     * statement.
     */
    private fun upgradeToDBVer5(db: SQLiteDatabase) {
        db.execSQL("ALTER TABLE sticky_list ADD COLUMN history_id INTEGER NOT NULL DEFAULT -1;")
        db.execSQL(DBDao.createTableHistory())
    }

    private fun upgradeToDBVer6(db: SQLiteDatabase) {
        // Existing rows default to paper_shadow 1, unlike the flags added in version 4, which
        // default to 0.
        db.execSQL("ALTER TABLE sticky_list ADD COLUMN paper_shadow INTEGER NOT NULL DEFAULT 1;")
    }

    /**
     * Only creates a table; existing sticky_list rows are untouched.
     */
    private fun upgradeToDBVer7(db: SQLiteDatabase) {
        db.execSQL(DBDao.createTablePastSticky())
    }

    /**
     * Creates two palette tables; existing data is untouched.
     */
    private fun upgradeToDBVer8(db: SQLiteDatabase) {
        db.execSQL(DBDao.createTableColorPaletteText())
        db.execSQL(DBDao.createTableColorPaletteBG())
    }

    /**
     * SQLiteOpenHelper calls this only when the database does not exist yet, so a fresh install
     * never runs the upgrade steps. Any column an upgrade step adds therefore has to be present in
     * DBDao's create statements as well.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(DBDao.createTableSticky())
        db.execSQL(DBDao.createTableHistory())
        db.execSQL(DBDao.createTablePastSticky())
        db.execSQL(DBDao.createTableColorPaletteText())
        db.execSQL(DBDao.createTableColorPaletteBG())
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // The checks are separate ifs, not else-if, so the steps run cumulatively in version
        // order: upgrading from 5 runs steps 6, 7 and 8, and upgrading from 1 runs all seven. The
        // order matters, because step 2 reads rows in the version-1 column layout before step 3
        // alters that table.
        if (oldVersion < newVersion) {
            if (oldVersion < 2) {
                upgradeToDBVer2(db)
            }

            if (oldVersion < 3) {
                upgradeToDBVer3(db)
            }

            if (oldVersion < 4) {
                upgradeToDBVer4(db)
            }

            if (oldVersion < 5) {
                upgradeToDBVer5(db)
            }

            if (oldVersion < 6) {
                upgradeToDBVer6(db)
            }

            if (oldVersion < 7) {
                upgradeToDBVer7(db)
            }

            if (oldVersion < 8) {
                upgradeToDBVer8(db)
            }
        }
    }

    companion object {
        private const val DB_NAME = "sticky.db"
        /**
         * SQLiteOpenHelper compares this with the stored version to choose between onCreate and
         * onUpgrade. Raising it needs a matching step in onUpgrade.
         */
        private const val DB_VERSION = 8

        // シングルトンインスタンス
        private var sSingleton: DBOpenHelper? = null

        // シングルトンインスタンスを取得
        @Synchronized
        fun getInstance(context: Context): DBOpenHelper? {
            // The method is synchronized, so concurrent first calls cannot create two helpers. The
            // helper is built with the context from the first call, and contexts passed later are
            // ignored. After that first call the result is never null.
            if (sSingleton == null) {
                sSingleton = DBOpenHelper(context)
            }
            return sSingleton
        }
    }
}
