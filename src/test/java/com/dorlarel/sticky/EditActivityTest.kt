/*
 * Robolectric tests that drive EditActivity through its real views and dialogs. They check the
 * outcome in DBDao and PrefIO. setUp resets the database before each test, so palettes read as
 * defaults and no past stickies exist unless a test stores them. Each test starts the editor for a
 * widget from addWidget, taps controls, drains pending work with idle where a dialog result must
 * arrive, and then reads the stored rows or preferences back.
 */
package com.dorlarel.sticky

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuffColorFilter
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.dorlarel.sticky.customize_view.HSVColorPaletteBar
import com.dorlarel.sticky.db.DBDao
import com.dorlarel.sticky.db.PastSticky
import com.dorlarel.sticky.db.Sticky
import com.dorlarel.sticky.pref.PrefIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class EditActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        resetDatabase()
    }

    /**
     * The horizontal tab-menu list. A click on one of its items reaches the onItemClick listener
     * in EditActivity.
     */
    private fun EditActivity.tabList(): RecyclerView = findViewById(R.id.editActivity_RecyclerView_tabMenu)

    /**
     * The tags are the ones EditActivity passes to show. The `!!` fails the test if the dialog is
     * not showing.
     */
    private fun EditActivity.dialog(tag: String) =
        (supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!

    /**
     * Assumes the preview's filter is a PorterDuffColorFilter, and the cast fails otherwise.
     */
    private fun previewColor(view: ImageView) = (view.colorFilter as PorterDuffColorFilter).color

    @Test
    fun okSavesTheEditedStickyAndAddsAPastSticky() {
        // With default palettes, text item 2 is getSortedTextColor(2), align item 4 is
        // CENTER_CENTER, and paper item 3 is getSortedPaperColorType(3). Tab buttons change what
        // each item click means.
        val widgetId = addWidget()
        val activity = startEditor(widgetId).get()
        activity.findViewById<EditText>(R.id.editActivity_EditText_text).setText("Buy milk")
        activity.tabList().itemAt(2).performClick()
        activity.click(R.id.editActivity_CheckBox_bold)
        activity.click(R.id.editActivity_Button_tabTextAlign)
        activity.tabList().itemAt(4).performClick()
        activity.click(R.id.editActivity_Button_tabPaper)
        activity.tabList().itemAt(3).performClick()
        activity.click(R.id.editActivity_Button_OK)

        val stored = DBDao.findWidgetIdSticky(context, widgetId)
        assertEquals("Buy milk", stored.text)
        assertEquals(Sticky.TextColor.getSortedTextColor(2).color, stored.textColor.toInt())
        assertEquals(1L, stored.textBold)
        assertEquals(Sticky.TextAlign.CENTER_CENTER.number.toLong(), stored.textAlign)
        assertEquals(Sticky.PaperColorType.getSortedPaperColorType(3).color, stored.paperColor.toInt())
        // One OK gives exactly one past sticky, carrying the same text as the widget row.
        assertEquals(listOf("Buy milk"), DBDao.findPastStickies(context).map { it.text })
        assertTrue(activity.isFinishing)
    }

    @Test
    fun paletteDialogMakesAddsDeletesAndSavesColours() {
        // Read before the dialog opens. The table is empty, so this is the default paper list.
        val defaults = DBDao.findColorPaletteBGSorted(context).map { it.color.toInt() }
        val activity = startEditor(addWidget()).get()
        activity.click(R.id.editActivity_Button_tabPaper)
        activity.click(R.id.editActivity_Button_colorPalette)
        var dialog = activity.dialog("colorPalette")
        val rgb = dialog.findViewById<EditText>(R.id.colorPaletteDialog_EditText_RGB)
        val preview = dialog.findViewById<ImageView>(R.id.colorPaletteDialog_ImageView_white)

        // A five-digit value and one with non-hex letters must both be ignored, leaving the
        // preview at Color.RED. Only a full six-digit value changes it.
        rgb.setText("00ff0")
        rgb.setText("00ffzz")
        assertEquals(Color.RED, previewColor(preview))
        rgb.setText("00ff00")
        assertEquals(Color.GREEN, previewColor(preview))

        val barH = dialog.findViewById<HSVColorPaletteBar>(R.id.colorPaletteDialog_HSVColorPaletteBar_H)
        // A zero width would make the bar's x-to-value division meaningless.
        assertTrue(barH.width > 0)
        // Touching at two thirds of the width sets hue (2/3) × 360 = 240. Saturation and value
        // stay 1 from the green entered above, so the result is pure blue.
        barH.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, barH.width * 2f / 3, 5f, 0))
        assertEquals(240f, barH.value, 1f)
        val made = Color.HSVToColor(floatArrayOf(barH.value, 1f, 1f))
        // toHexString of an opaque colour gives eight digits starting with the alpha "ff".
        // Dropping two digits leaves the six the RGB field shows, for example "0000ff".
        assertEquals(Integer.toHexString(made).substring(2), rgb.text.toString())
        assertEquals(made, previewColor(preview))

        val list = dialog.findViewById<RecyclerView>(R.id.colorPaletteDialog_RecyclerView_ColorPalette)
        dialog.findViewById<View>(R.id.colorPaletteDialog_ImageButton_apply).performClick()
        list.itemAt(2).findViewById<View>(R.id.recyclerItemColorPalette_ImageView_highlight).performClick()
        dialog.findViewById<View>(R.id.colorPaletteDialog_ImageButton_delete).performClick()
        dialog.findViewById<View>(R.id.colorPaletteDialog_Button_OK).performClick()
        idle()

        // Apply puts the new colour in front, so the second default moves to index 2. That entry
        // is the one selected and deleted, which gives made, defaults[0], then defaults from index
        // 2 on.
        val expected = listOf(made, defaults[0]) + defaults.drop(2)
        assertEquals(expected, DBDao.findColorPaletteBGSorted(context).map { it.color.toInt() })
        val tabList = activity.tabList()
        for (i in 0..2) {
            val holder = tabList.getChildViewHolder(tabList.itemAt(i)) as RecyclerAdapterTabMenuHorizontalList.ViewHolder
            assertEquals(expected[i], holder.color)
        }

        // Cancel keeps what was saved.
        activity.click(R.id.editActivity_Button_colorPalette)
        // A new dialog instance, looked up again by its tag.
        dialog = activity.dialog("colorPalette")
        // Apply followed by cancel must leave the saved palette unchanged.
        dialog.findViewById<View>(R.id.colorPaletteDialog_ImageButton_apply).performClick()
        dialog.findViewById<View>(R.id.colorPaletteDialog_Button_cancel).performClick()
        idle()
        assertEquals(expected, DBDao.findColorPaletteBGSorted(context).map { it.color.toInt() })
    }

    @Test
    fun paletteDialogKeepsItsEditsThroughRecreation() {
        // The editor opens on TextFormat, so this dialog edits the text palette.
        val controller = startEditor(addWidget())
        controller.get().click(R.id.editActivity_Button_colorPalette)
        var dialog = controller.get().dialog("colorPalette")
        dialog.findViewById<EditText>(R.id.colorPaletteDialog_EditText_RGB).setText("123456")
        dialog.findViewById<View>(R.id.colorPaletteDialog_ImageButton_apply).performClick()

        // The edit was not saved before recreation, so only state kept by the dialog can bring it
        // back for OK.
        controller.recreate()
        idle()
        dialog = controller.get().dialog("colorPalette")
        dialog.findViewById<View>(R.id.colorPaletteDialog_Button_OK).performClick()
        idle()

        val saved = DBDao.findColorPaletteTextSorted(context)
        // 52 default text colours plus the one applied, with the new colour first and the first
        // default shifted to index 1.
        assertEquals(53, saved.size)
        assertEquals(0xFF123456.toInt(), saved[0].color.toInt())
        assertEquals(Sticky.TextColor.getSortedTextColor(0).color, saved[1].color.toInt())
    }

    @Test
    fun paletteDialogWithEveryColourDeletedSurvivesRecreation() {
        val controller = startEditor(addWidget())
        controller.get().click(R.id.editActivity_Button_colorPalette)
        var dialog = controller.get().dialog("colorPalette")
        val list = dialog.findViewById<RecyclerView>(R.id.colorPaletteDialog_RecyclerView_ColorPalette)
        // Item 0 is selected and deleted until nothing is left.
        while (list.adapter!!.itemCount > 0) {
            list.itemAt(0).findViewById<View>(R.id.recyclerItemColorPalette_TextView_text).performClick()
            dialog.findViewById<View>(R.id.colorPaletteDialog_ImageButton_delete).performClick()
        }

        controller.recreate()
        idle()
        dialog = controller.get().dialog("colorPalette")
        // An emptied palette must stay empty after recreation, and not fall back to the defaults
        // that DBDao returns for an empty table.
        assertEquals(0, dialog.findViewById<RecyclerView>(R.id.colorPaletteDialog_RecyclerView_ColorPalette).adapter!!.itemCount)
    }

    /**
     * Both dates are set minutesAgo in the past, so the relative ages decide the newest-first
     * order. Every entry has BLUE_1 text for the apply check.
     */
    private fun storePastSticky(text: String, minutesAgo: Int, bold: Boolean) {
        val pastSticky = PastSticky()
        pastSticky.sticky.text = text
        pastSticky.sticky.isTextBold = bold
        pastSticky.sticky.textColor = Sticky.TextColor.BLUE_1.color.toLong()
        val date = Calendar.getInstance()
        date.add(Calendar.MINUTE, -minutesAgo)
        pastSticky.sticky.createDatetime = date
        pastSticky.sticky.lastUpdate = date
        DBDao.insertPastSticky(context, pastSticky.getDto())
    }

    @Test
    fun pastStickiesSearchSelectAndApply() {
        // Ages of 30, 20 and 10 minutes make "banana" the newest entry and the first item in the
        // list.
        storePastSticky("red apple", 30, false)
        storePastSticky("green apple pie", 20, true)
        storePastSticky("banana", 10, false)
        val widgetId = addWidget()
        val activity = startEditor(widgetId).get()
        activity.click(R.id.editActivity_Button_pastStickies)
        val dialog = activity.dialog("pastStickies")
        val search = dialog.findViewById<EditText>(R.id.pastStickiesDialog_EditText_search)
        val list = dialog.findViewById<RecyclerView>(R.id.pastStickiesDialog_RecyclerView_pastStickies)
        val preview = dialog.findViewById<RecyclerView>(R.id.pastStickiesDialog_RecyclerView_preview)
        val text = { view: View, id: Int -> view.findViewById<TextView>(id).text.toString() }

        assertEquals("banana", text(list.itemAt(0), R.id.recyclerItemPastSticky_TextView_text))
        search.setText("apple")
        assertEquals(2, list.adapter!!.itemCount)
        // Blank input, including the ideographic space U+3000, filters nothing and shows all three
        // entries.
        search.setText(" \u3000 ")
        assertEquals(3, list.adapter!!.itemCount)
        // Terms separated by U+3000 must all match, which leaves only "green apple pie".
        search.setText("apple\u3000pie")
        assertEquals(1, list.adapter!!.itemCount)
        // The preview stays empty until an entry is selected.
        assertEquals(0, preview.adapter!!.itemCount)

        list.itemAt(0).performClick()
        assertEquals("green apple pie", text(preview.itemAt(0), R.id.recyclerItemPastStickyPreview_TextView_text))
        dialog.findViewById<View>(R.id.pastStickiesDialog_ImageButton_apply).performClick()
        idle()

        assertEquals("green apple pie", activity.findViewById<EditText>(R.id.editActivity_EditText_text).text.toString())
        assertTrue(activity.findViewById<CheckBox>(R.id.editActivity_CheckBox_bold).isChecked)
        activity.click(R.id.editActivity_Button_OK)
        // Applying and then pressing OK stores the past sticky's text and colour in this widget's
        // row.
        val stored = DBDao.findWidgetIdSticky(context, widgetId)
        assertEquals("green apple pie", stored.text)
        assertEquals(Sticky.TextColor.BLUE_1.color, stored.textColor.toInt())
    }

    @Test
    fun pastStickiesCancelChangesNothing() {
        // Bold is set on the stored entry, so an unchecked box after cancel shows nothing was
        // applied.
        storePastSticky("old note", 10, true)
        val widgetId = addWidget()
        val activity = startEditor(widgetId).get()
        activity.findViewById<EditText>(R.id.editActivity_EditText_text).setText("mine")
        activity.click(R.id.editActivity_Button_pastStickies)
        activity.dialog("pastStickies").findViewById<View>(R.id.pastStickiesDialog_Button_cancel).performClick()
        idle()
        assertEquals("mine", activity.findViewById<EditText>(R.id.editActivity_EditText_text).text.toString())
        assertFalse(activity.findViewById<CheckBox>(R.id.editActivity_CheckBox_bold).isChecked)
    }

    @Test
    fun aboutShowsNameAndReportsPrivacyPolicyAndLicenses() {
        val activity = startEditor(addWidget()).get()
        activity.click(R.id.editActivity_Button_about)
        var dialog = activity.dialog("about")
        assertEquals(activity.getString(R.string.app_name),
            dialog.findViewById<TextView>(R.id.aboutDialog_TextView_AppName).text.toString())
        // The about dialog keeps its ad-settings entry hidden.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.aboutDialog_TextView_AdSettings).visibility)
        // The choice travels back as a result code to onActivityResult, which opens an AlertDialog
        // through showText.
        dialog.findViewById<View>(R.id.aboutDialog_TextView_PrivacyPolicy).performClick()
        idle()
        assertEquals(activity.getString(R.string.privacy_policy_text),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).message.toString())

        activity.click(R.id.editActivity_Button_about)
        activity.dialog("about").findViewById<View>(R.id.aboutDialog_TextView_licenses).performClick()
        idle()
        assertEquals(activity.getString(R.string.licenses_text),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).message.toString())

        activity.click(R.id.editActivity_Button_about)
        activity.dialog("about").findViewById<View>(R.id.aboutDialog_Button_OK).performClick()
        idle()
        // After OK and idle, the fragment is gone from the manager.
        assertNull(activity.supportFragmentManager.findFragmentByTag("about"))
    }

    /**
     * The drawable resource id the view's background was created from.
     */
    private fun backgroundOf(view: View) = shadowOf(view.background).createdFromResId

    @Test
    fun storedDarkThemeFlagGivesTheBlackBackground() {
        // Only the dark-theme flag is stored. The test expects starting the editor to store BLACK
        // as the background type and to fill the past-stickies limit with its default.
        PrefIO.setBoolean(context, context.getString(R.string.preference_key_dark_theme), true)
        val activity = startEditor(addWidget()).get()
        assertEquals(PrefIO.BackgroundType.BLACK.number,
            PrefIO.getInteger(context, context.getString(R.string.preference_key_background_type), -1))
        assertEquals(PrefIO.PAST_STICKIES_COUNT_MAX,
            PrefIO.getInteger(context, context.getString(R.string.preference_key_max_past_stickies_count), -1))
        assertEquals(R.drawable.bg_b_activity, backgroundOf(activity.findViewById(R.id.editActivity_linearLayout_BG)))
        activity.click(R.id.editActivity_Button_about)
        // The about dialog follows the same stored background type.
        assertEquals(R.drawable.bg_b_tab_light,
            backgroundOf(activity.dialog("about").findViewById(R.id.aboutDialog_linearLayout_BG)))
    }

    @Test
    fun noStoredFlagGivesTheWhiteBackground() {
        // With no flag stored, the background type written is WHITE.
        val activity = startEditor(addWidget()).get()
        assertEquals(PrefIO.BackgroundType.WHITE.number,
            PrefIO.getInteger(context, context.getString(R.string.preference_key_background_type), -1))
        assertEquals(R.drawable.bg_w_activity, backgroundOf(activity.findViewById(R.id.editActivity_linearLayout_BG)))
    }
}
