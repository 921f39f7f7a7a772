/*
 * Edits the sticky note of one home-screen widget. onCreate loads the sticky for the widget id in
 * the launching intent, or restores it from the saved bundle, and mirrors it into the controls.
 * Every listener writes straight into the single in-memory `sticky`. save() writes it to the
 * database, adds a copy as a past sticky, repaints the widget and finishes. The palette,
 * past-stickies and about dialogs report back through onActivityResult by request code, and
 * `sticky` plus `selectedTab` are the state kept across recreation.
 */
package com.dorlarel.sticky

import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SeekBar
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorlarel.sticky.db.DBDao
import com.dorlarel.sticky.db.PastSticky
import com.dorlarel.sticky.db.Sticky
import com.dorlarel.sticky.pref.PrefIO
import java.util.Calendar

/**
 * The sticky editor, opened by a tap on the widget with the widget id in EXTRA_APPWIDGET_ID.
 * Hosts the tab menu and the palette, past-stickies and about dialogs.
 */
class EditActivity : FragmentActivity() {

    /**
     * `number` is the value stored under BUNDLE_KEY_SELECTED_TAB, and getTabType turns it back
     * into a constant.
     */
    enum class TabType(val number: Int) {
        TextFormat(0),
        TextAlign(1),
        Paper(2);

        companion object {
            /**
             * Any unknown number falls back to TextFormat.
             */
            fun getTabType(number: Int): TabType {
                // A linear search over the three constants. For example, 2 gives Paper, and 7
                // matches nothing, so it gives TextFormat.
                for (tabType in values()) {
                    if (tabType.number == number) {
                        return tabType
                    }
                }
                return TextFormat
            }
        }
    }

    companion object {
        /**
         * Written by onSaveInstanceState and read back in onCreate only when a saved bundle
         * exists.
         */
        const val BUNDLE_KEY_STICKY = "bundleKey_sticky"
        const val BUNDLE_KEY_SELECTED_TAB = "bundleKey_selectedTab"

        /**
         * The request codes given to each dialog, and the values onActivityResult switches on.
         */
        const val REQUEST_CODE_COLOR_PALETTE = 1
        const val REQUEST_CODE_PAST_STICKIES = 2
        const val REQUEST_CODE_ABOUT = 3
    }

    /**
     * The one working copy of the note. The tab-menu adapter gets this same object, and save()
     * persists its dto. It starts as a default Sticky until onCreate replaces its dto.
     */
    private var sticky = Sticky()
    private var selectedTab = TabType.TextFormat

    private lateinit var editTextText: EditText
    private lateinit var recyclerAdapterTabMenu: RecyclerAdapterTabMenuHorizontalList
    private lateinit var seekBarTextSize: SeekBar
    private lateinit var checkBoxBold: CheckBox
    private lateinit var checkBoxItalic: CheckBox
    private lateinit var seekBarTransparency: SeekBar
    private lateinit var checkBoxShadow: CheckBox

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the background-type preference is read below. The tests expect the
        // background type and the past-stickies limit to be stored once the editor has started.
        PrefIO.createData(this)

        if (savedInstanceState != null) {
            // The restored parcel already holds the text, because onSaveInstanceState copies the
            // EditText into it. The `!!` throws if the bundle lacks the key.
            sticky = savedInstanceState.getParcelable(BUNDLE_KEY_STICKY)!!
            selectedTab = TabType.getTabType(savedInstanceState.getInt(BUNDLE_KEY_SELECTED_TAB))
        } else {
            // findWidgetIdSticky returns the stored row or a new dto carrying this widget id. A
            // missing extra looks up INVALID_APPWIDGET_ID.
            val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            sticky.dto = DBDao.findWidgetIdSticky(this, widgetId)
            // A new sticky gets its creation date here; save() sets lastUpdate.
            if (sticky.createDatetime == null) sticky.createDatetime = Calendar.getInstance()
        }

        setContentView(R.layout.activity_edit)
        editTextText = findViewById(R.id.editActivity_EditText_text)
        seekBarTextSize = findViewById(R.id.editActivity_SeekBar_textSize)
        checkBoxBold = findViewById(R.id.editActivity_CheckBox_bold)
        checkBoxItalic = findViewById(R.id.editActivity_CheckBox_italic)
        seekBarTransparency = findViewById(R.id.editActivity_SeekBar_transparency)
        checkBoxShadow = findViewById(R.id.editActivity_CheckBox_shadow)

        // 背景タイプに合わせて背景と文字色を切り替える
        val isWhite = PrefIO.BackgroundType.getBackgroundType(
            PrefIO.getInteger(this, getString(R.string.preference_key_background_type), PrefIO.BackgroundType.WHITE.number)
        ) == PrefIO.BackgroundType.WHITE
        // ARGB values: dark grey text on the white background and near-white text on the black
        // one, shared by the edit field, the check boxes and the tab icons.
        val textColor = if (isWhite) 0xFF424242.toInt() else 0xFFEEEEEE.toInt()
        findViewById<View>(R.id.editActivity_linearLayout_BG)
            .setBackgroundResource(if (isWhite) R.drawable.bg_w_activity else R.drawable.bg_b_activity)
        editTextText.setTextColor(textColor)
        checkBoxBold.setTextColor(textColor)
        checkBoxItalic.setTextColor(textColor)
        checkBoxShadow.setTextColor(textColor)

        val recyclerViewTabMenu = findViewById<RecyclerView>(R.id.editActivity_RecyclerView_tabMenu)
        recyclerViewTabMenu.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // The adapter holds a reference to `sticky`, so each notifyDataSetChanged redraws from the
        // current values without copying them back.
        recyclerAdapterTabMenu = RecyclerAdapterTabMenuHorizontalList(this, selectedTab, sticky)
        recyclerAdapterTabMenu.iconColor = textColor
        recyclerAdapterTabMenu.setOnItemClickListener(object : RecyclerAdapterTabMenuHorizontalList.OnItemClickListener {
            // What a click means depends on the open tab. TextFormat and Paper take the item's
            // colour. TextAlign takes the item's position. For example, position 4 maps through
            // getTextAlign to CENTER_CENTER, as the test checks.
            override fun onItemClick(view: View, position: Int, color: Int) {
                when (selectedTab) {
                    TabType.TextFormat -> sticky.textColor = color.toLong()
                    TabType.TextAlign -> sticky.textAlign = Sticky.TextAlign.getTextAlign(position)
                    TabType.Paper -> sticky.paperColorRGB = color
                }
                // Redraws the list so the selection mark follows the value just written.
                recyclerAdapterTabMenu.notifyDataSetChanged()
            }
        })
        recyclerViewTabMenu.adapter = recyclerAdapterTabMenu

        findViewById<Button>(R.id.editActivity_Button_tabTextFormat).setOnClickListener { showTab(TabType.TextFormat) }
        findViewById<Button>(R.id.editActivity_Button_tabTextAlign).setOnClickListener { showTab(TabType.TextAlign) }
        findViewById<Button>(R.id.editActivity_Button_tabPaper).setOnClickListener { showTab(TabType.Paper) }

        seekBarTextSize.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // showSticky sets the progress from code. Only drags by the user write into the
                // sticky.
                if (fromUser) sticky.textSize = progress.toLong()
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        seekBarTransparency.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) sticky.paperColorAlpha = progress
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        // Click listeners, not checked-change listeners, so setting isChecked in showSticky does
        // not write back into the sticky.
        checkBoxBold.setOnClickListener { sticky.isTextBold = checkBoxBold.isChecked }
        checkBoxItalic.setOnClickListener { sticky.isTextItalic = checkBoxItalic.isChecked }
        checkBoxShadow.setOnClickListener { sticky.isPaperShadow = checkBoxShadow.isChecked }

        findViewById<Button>(R.id.editActivity_Button_colorPalette).setOnClickListener {
            // The dialog is given the current tab, which decides whether the text palette or the
            // paper palette is edited. The request code set next is the one onActivityResult
            // matches.
            val dialog = DialogFragmentColorPalette()
            dialog.setSelectedTab(this, selectedTab)
            dialog.setTargetFragment(null, REQUEST_CODE_COLOR_PALETTE)
            dialog.show(supportFragmentManager, "colorPalette")
        }
        findViewById<Button>(R.id.editActivity_Button_pastStickies).setOnClickListener {
            val dialog = DialogFragmentPastStickies()
            dialog.setTargetFragment(null, REQUEST_CODE_PAST_STICKIES)
            dialog.show(supportFragmentManager, "pastStickies")
        }
        findViewById<Button>(R.id.editActivity_Button_about).setOnClickListener {
            val dialog = DialogFragmentAbout()
            dialog.setTargetFragment(null, REQUEST_CODE_ABOUT)
            dialog.show(supportFragmentManager, "about")
        }
        findViewById<Button>(R.id.editActivity_Button_OK).setOnClickListener { save() }

        // On recreation the EditText restores its own typed text. Setting it again here would
        // overwrite that text with the copy in the bundle.
        if (savedInstanceState == null) {
            editTextText.setText(sticky.text)
        }
        // Controls must reflect the sticky before showTab reveals the panel for the restored tab.
        showSticky()
        showTab(selectedTab)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The text reaches `sticky` only here and in save(), because no text listener exists.
        // Without this line, recreation would lose typed text.
        sticky.text = editTextText.text.toString()
        outState.putParcelable(BUNDLE_KEY_STICKY, sticky)
        outState.putInt(BUNDLE_KEY_SELECTED_TAB, selectedTab.number)
        super.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // A cancelled palette leaves the list as it is.
            REQUEST_CODE_COLOR_PALETTE -> if (resultCode == RESULT_OK) {
                // 保存されたパレットを読み直す
                recyclerAdapterTabMenu.setSelectedTab(selectedTab)
                recyclerAdapterTabMenu.notifyDataSetChanged()
            }
            REQUEST_CODE_PAST_STICKIES -> if (resultCode == RESULT_OK) {
                // The result carries a whole Sticky parcel under APPLY_STICKY_DATA. A missing
                // extra is ignored.
                val applied = data?.getParcelableExtra<Sticky>(DialogFragmentPastStickies.APPLY_STICKY_DATA)
                if (applied != null) {
                    // The past sticky's text and style, with this sticky's widget, dates and history.
                    val dto = applied.dto
                    val own = sticky.dto
                    // These four fields keep the applied style on this widget's row. They also
                    // keep its creation date and history, so save() updates this widget instead of
                    // another one.
                    dto.widgetId = own.widgetId
                    dto.createDatetime = own.createDatetime
                    dto.lastUpdate = own.lastUpdate
                    dto.historyID = own.historyID
                    sticky.dto = dto
                    // showSticky does not touch the text field, so the applied text is put in
                    // separately.
                    editTextText.setText(sticky.text)
                    showSticky()
                }
            }
            // The about dialog reports which link was chosen through the result code, not through
            // RESULT_OK.
            REQUEST_CODE_ABOUT -> when (resultCode) {
                DialogFragmentAbout.PRIVACY_POLICY -> showText(R.string.privacy_policy, R.string.privacy_policy_text)
                DialogFragmentAbout.LICENSES -> showText(R.string.licenses, R.string.licenses_text)
            }
        }
    }

    /**
     * Only one panel is visible at a time. The text-format panel shows only on TextFormat and the
     * paper panel only on Paper. The palette button hides on TextAlign, whose items are positions
     * rather than colours.
     */
    private fun showTab(tab: TabType) {
        selectedTab = tab
        recyclerAdapterTabMenu.setSelectedTab(tab)
        recyclerAdapterTabMenu.notifyDataSetChanged()
        findViewById<View>(R.id.editActivity_linearLayout_textFormat).visibility =
            if (tab == TabType.TextFormat) View.VISIBLE else View.GONE
        findViewById<View>(R.id.editActivity_linearLayout_paper).visibility =
            if (tab == TabType.Paper) View.VISIBLE else View.GONE
        findViewById<View>(R.id.editActivity_Button_colorPalette).visibility =
            if (tab == TabType.TextAlign) View.GONE else View.VISIBLE
    }

    /**
     * Pushes the sticky's values into the controls. It is called on create and after a past sticky
     * is applied, and the `fromUser` checks keep these writes from flowing back.
     */
    private fun showSticky() {
        seekBarTextSize.progress = sticky.textSize.toInt()
        checkBoxBold.isChecked = sticky.isTextBold
        checkBoxItalic.isChecked = sticky.isTextItalic
        seekBarTransparency.progress = sticky.paperColorAlpha
        checkBoxShadow.isChecked = sticky.isPaperShadow
        recyclerAdapterTabMenu.notifyDataSetChanged()
    }

    /**
     * A plain message box built from string resources. Its OK button only dismisses it.
     */
    private fun showText(titleId: Int, textId: Int) {
        AlertDialog.Builder(this)
            .setTitle(titleId)
            .setMessage(textId)
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    /**
     * The order matters. Text and lastUpdate are set first, so the widget row and the past
     * snapshot get the same values. The widget repaints after the row is written, because
     * updateWidget reads from the database. finish() comes last.
     */
    private fun save() {
        sticky.text = editTextText.text.toString()
        sticky.lastUpdate = Calendar.getInstance()
        DBDao.saveSticky(this, sticky.dto)

        val pastSticky = PastSticky()
        // The past sticky gets a clone, so its dto is built from a separate copy of the edited
        // sticky.
        pastSticky.sticky = sticky.clone()
        DBDao.insertPastSticky(this, pastSticky.getDto())

        // The dto keeps the widget id as a Long, while updateWidget takes an Int.
        StickyWidgetProvider.updateWidget(this, sticky.widgetId.toInt())
        finish()
    }
}
