/*
 * Shows a full-screen dialog that lists saved stickies, newest first, and lets the user narrow
 * them with a space-separated search, pick one to preview, and send it back to the hosting
 * activity. onCreateDialog loads the records, builds the views and listeners, and then sets the
 * search text; the text watcher rebuilds pastStickiesVisibleIndex and clears the selection, and
 * onStart then applies the pending selection once. pastStickiesVisibleIndex maps each visible row
 * to a position in pastStickies, and the adapter's selectedIndex is a row in that visible list, so
 * every lookup goes through the mapping. The result reaches the activity as a pending result under
 * targetRequestCode, which onSaveInstanceState keeps across recreation.
 */
package com.dorlarel.sticky

import android.app.Activity
import android.app.Dialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.dorlarel.sticky.db.DBDao
import com.dorlarel.sticky.db.PastSticky
import com.dorlarel.sticky.pref.PrefIO

class DialogFragmentPastStickies : DialogFragment() {

    /**
     * Holds every loaded sticky in lastUpdate-descending order. It is rebuilt in onCreateDialog,
     * and the search filter leaves it unchanged.
     */
    var pastStickies = ArrayList<PastSticky>()
    /**
     * Maps each visible row to a position in pastStickies. For example, if a search leaves entries
     * 2 and 5, this is [2, 5], and row 1 means pastStickies[5]. The filter assigns a new list here
     * and also hands it to the adapter.
     */
    var pastStickiesVisibleIndex = ArrayList<Int>()

    private lateinit var recyclerAdapterPastStickies : RecyclerAdapterPastStickies
    private lateinit var recyclerAdapterPastStickiesPreview : RecyclerAdapterPastStickiesPreview
    private lateinit var editTextSearch: EditText
    private lateinit var relativeLayoutPreviewBG : RelativeLayout
    private lateinit var imageButtonApply : ImageButton

    /**
     * A selection, the newest sticky's or one read from saved state, applied again in onStart. It
     * is needed because setText in onCreateDialog runs the search filter, and the filter clears the
     * selection.
     */
    private var savedInstanceStateSelectedIndex =  RecyclerView.NO_POSITION

    /**
     * Receives the visible row that was tapped. Tapping the row that is already selected clears
     * the selection, and tapping any other row selects it. The apply button is enabled exactly
     * when a row is selected, and the preview is refreshed to match.
     */
    private val onItemClick: (Int) -> Unit = { tag ->

        if( tag == recyclerAdapterPastStickies.selectedIndex )
        {
            recyclerAdapterPastStickies.selectedIndex = RecyclerView.NO_POSITION
            imageButtonApply.isEnabled = false
        }
        else{
            recyclerAdapterPastStickies.selectedIndex = tag
            imageButtonApply.isEnabled = true
        }
        recyclerAdapterPastStickies.notifyDataSetChanged()

        updatePreview()
    }

    /**
     * Reads the stored background preference and falls back to WHITE when none is stored.
     * onCreateDialog uses it to choose the adapter's style and the light or dark drawables and
     * colors.
     */
    private fun getBackgroundType() : PrefIO.BackgroundType {
        return PrefIO.BackgroundType.getBackgroundType(PrefIO.getInteger(requireContext(), getString(R.string.preference_key_background_type), PrefIO.BackgroundType.WHITE.number) )
    }

    companion object {

        /**
         * Intent extra key under which the apply button sends the chosen sticky.
         */
        const val APPLY_STICKY_DATA = "applay_sticky_data"

        /**
         * Bundle keys for the request code, the selected visible row and the search text. They are
         * written in onSaveInstanceState and read in onCreateDialog.
         */
        const val BUNDLE_KEY_RESULT_CODE = "bundleKey_resultCode"
        const val BUNDLE_KEY_SELECTED_INDEX_BACKUP = "bundleKey_selectedIndex_backup"
        const val BUNDLE_KEY_SEARCH_TEXT = "bundleKey_search_text"
    }

    /**
     * Hides the soft keyboard only while the search field has a window token, since
     * hideSoftInputFromWindow needs one. It then moves focus to the preview background, so the
     * field loses focus even when the keyboard call is skipped.
     */
    private fun hideKeyboardAndRemoveFocusFromEditText() {

        val inputMethodManager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        if (editTextSearch.windowToken != null) {
            inputMethodManager.hideSoftInputFromWindow(editTextSearch.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
        relativeLayoutPreviewBG.requestFocus()
    }

    /**
     * Shows the selected sticky in the preview or clears it. The selected row is translated
     * through pastStickiesVisibleIndex, and both the row and the resulting position are
     * bounds-checked. A stale row after a filter or restore therefore gives an empty preview
     * instead of an exception.
     */
    private fun updatePreview(){

        val selectedIndex = recyclerAdapterPastStickies.selectedIndex

        if( selectedIndex < 0 )
        {
            recyclerAdapterPastStickiesPreview.sticky = null

        }
        else {
            val vindex =
                if (selectedIndex >= 0 && selectedIndex < pastStickiesVisibleIndex.size) pastStickiesVisibleIndex[selectedIndex] else -1
            if( vindex in 0 until pastStickies.size ){
                recyclerAdapterPastStickiesPreview.sticky = pastStickies[vindex].sticky.clone()
            }
            else{
                recyclerAdapterPastStickiesPreview.sticky = null
            }
        }

        recyclerAdapterPastStickiesPreview.notifyDataSetChanged()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        pastStickies = ArrayList()
        pastStickiesVisibleIndex = ArrayList()

        // Sorting by lastUpdate descending puts the most recently updated sticky at row 0.
        val dtos = DBDao.findPastStickies( requireActivity() ).sortedByDescending { it.lastUpdate }

        for (i in dtos.indices){
            val ps = PastSticky()
            ps.setDto(dtos[i])
            pastStickies.add(ps)
            pastStickiesVisibleIndex.add(i)
        }

        var selectedIndex = RecyclerView.NO_POSITION
        savedInstanceStateSelectedIndex = RecyclerView.NO_POSITION
        // When at least one sticky exists, row 0 is preselected and also stored as the pending
        // selection. This matters because the later setText call clears the selection before
        // onStart restores it.
        if (1 <= pastStickiesVisibleIndex.size) {
            selectedIndex = 0
            savedInstanceStateSelectedIndex = selectedIndex
        } else {
            selectedIndex = RecyclerView.NO_POSITION
        }

        var searchText = ""

        if (savedInstanceState != null) {

            if (savedInstanceState.containsKey(BUNDLE_KEY_RESULT_CODE)) {
                // Only the request code is restored; the target fragment stays null. The result
                // goes to the activity through createPendingResult, which needs only the code.
                setTargetFragment(null, savedInstanceState.getInt(BUNDLE_KEY_RESULT_CODE))
            }
            // Both the pending and the initial selection come from the saved row, and getInt
            // without a default yields 0 when the key is absent. A saved NO_POSITION leaves the
            // pending value negative, so onStart does nothing.
            savedInstanceStateSelectedIndex = savedInstanceState.getInt(
                BUNDLE_KEY_SELECTED_INDEX_BACKUP,
            )
            selectedIndex = savedInstanceState.getInt(
                BUNDLE_KEY_SELECTED_INDEX_BACKUP,
            )
            searchText = savedInstanceState.getString(BUNDLE_KEY_SEARCH_TEXT,"")

        }

        val dialog = Dialog(requireActivity())

        // requestFeature has to come before setContentView, because the window refuses feature
        // requests once content has been added.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_flagment_past_stickies)
        dialog.window!!.setLayout(MATCH_PARENT, MATCH_PARENT)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Outside taps do not close the dialog. Both the apply and the cancel button send a result
        // before dismissing.
        dialog.setCanceledOnTouchOutside(false)

        val linearLayout_BG = dialog.findViewById(R.id.pastStickiesDialog_linearLayout_BG) as LinearLayout

        val imageView_ic_search = dialog.findViewById(R.id.pastStickiesDialog_ImageView_ic_search) as ImageView
        editTextSearch = dialog.findViewById(R.id.pastStickiesDialog_EditText_search) as EditText
        val relativeLayout_PastStickiesBG = dialog.findViewById(R.id.pastStickiesDialog_RelativeLayout_PastStickiesBG) as RelativeLayout
        val recyclerView_pastStickies = dialog.findViewById(R.id.pastStickiesDialog_RecyclerView_pastStickies) as RecyclerView
        val recyclerView_Preview = dialog.findViewById(R.id.pastStickiesDialog_RecyclerView_preview) as RecyclerView
        imageButtonApply = dialog.findViewById(R.id.pastStickiesDialog_ImageButton_apply) as ImageButton
        val buttonCancel = dialog.findViewById(R.id.pastStickiesDialog_Button_cancel) as Button
        relativeLayoutPreviewBG = dialog.findViewById(R.id.pastStickiesDialog_RelativeLayout_PreviewBG) as RelativeLayout

        /*** 適用ボタンの表示制御 ***/
        imageButtonApply.setEnabled(selectedIndex >= 0)
        /*** recyclerView_pastStickies ***/
        recyclerView_pastStickies.layoutManager = StaggeredGridLayoutManager(/* numColumns = */1, StaggeredGridLayoutManager.VERTICAL)
        recyclerAdapterPastStickies =
            RecyclerAdapterPastStickies(requireContext(), pastStickies, pastStickiesVisibleIndex, getBackgroundType(), onItemClick)
        recyclerAdapterPastStickies.selectedIndex = selectedIndex
        recyclerView_pastStickies.adapter = recyclerAdapterPastStickies

        /*** recyclerView_preview ***/
        recyclerView_Preview.layoutManager = StaggeredGridLayoutManager(/* numColumns = */1, StaggeredGridLayoutManager.VERTICAL)
        recyclerAdapterPastStickiesPreview = RecyclerAdapterPastStickiesPreview(requireContext(), null)
        recyclerView_Preview.adapter = recyclerAdapterPastStickiesPreview


        /*** 背景色と文字色の設定 ***/
        val colorID_Background_Resource = if( getBackgroundType() == PrefIO.BackgroundType.WHITE ) R.drawable.bg_w_activity else R.drawable.bg_b_activity
        val colorID_Frame_Resource = if( getBackgroundType() == PrefIO.BackgroundType.WHITE ) R.drawable.bg_w_view_border else R.drawable.bg_b_view_border
        val colorID_Font = if( getBackgroundType() == PrefIO.BackgroundType.WHITE ) 0xFF424242.toInt() else 0xFFEEEEEE.toInt()
        val colorID_SearchIcon_BG = if( getBackgroundType() == PrefIO.BackgroundType.WHITE ) 0xFFADADAD.toInt() else 0xFF545454.toInt()
        val colorID_BGTAB_Resource = if( getBackgroundType() == PrefIO.BackgroundType.WHITE ) R.drawable.bg_w_tab_light else R.drawable.bg_b_tab_light
        val colorID_BUTTON_Resource = if( getBackgroundType() == PrefIO.BackgroundType.WHITE ) R.drawable.bg_w_ic_button else R.drawable.bg_b_ic_button

        linearLayout_BG.setBackgroundResource(colorID_BGTAB_Resource)

        imageButtonApply.setBackgroundResource(colorID_BUTTON_Resource)
        imageView_ic_search.setBackgroundResource(colorID_BUTTON_Resource)

        imageView_ic_search.setBackgroundColor(colorID_SearchIcon_BG)
        imageButtonApply.setColorFilter(colorID_Font)
        imageView_ic_search.setColorFilter(colorID_Font)
        editTextSearch.setTextColor(colorID_Font)

        relativeLayout_PastStickiesBG.setBackgroundResource(colorID_Background_Resource)
        relativeLayoutPreviewBG.setBackgroundResource(colorID_Background_Resource)

        recyclerView_pastStickies.setBackgroundResource(colorID_Frame_Resource)
        recyclerView_Preview.setBackgroundResource(colorID_Frame_Resource)
        editTextSearch.setBackgroundResource(colorID_Frame_Resource)

        /**
         * 検索ボックスに文字入力される度に起動
         */
        editTextSearch.addTextChangedListener(object : TextWatcher {
            // Splits on both the ASCII space and the full-width space and drops empty pieces, so
            // repeated spaces add no terms. A sticky stays visible only when its text contains
            // every term, using case-sensitive indexOf. For the input "buy  milk", the terms are
            // "buy" and "milk": "milk to buy" matches and "buy bread" does not. With no terms,
            // every sticky is shown.
            override fun afterTextChanged(inputtedText: Editable?) { // Input確定完了後

                //全角と半角もものSplitへ
                val splitInfo1: List<String> = inputtedText.toString().split(" ", "　")

                val splitInfo = ArrayList<String>()

                for (s1 in splitInfo1) {
                    if (s1 != "") {
                        splitInfo.add(s1)
                    }
                }

                //フィルタ稼働
                pastStickiesVisibleIndex = ArrayList<Int>()

                if (splitInfo.size <= 0) {
                    for (i in pastStickies.indices) {
                        pastStickiesVisibleIndex.add(i)
                    }
                } else {
                    for (i in 0 until pastStickies.size) {
                        var flag = true
                        for (text in splitInfo) {
                            val body = pastStickies[i].sticky.text
                            if ((body.indexOf(text)) < 0) {
                                flag = false
                                break
                            }
                        }
                        if (flag) {
                            pastStickiesVisibleIndex.add(i)
                        }
                    }
                }

                // The selection is cleared because the old row number would point at a different
                // sticky in the new visible list. The apply button and the preview are reset to
                // match.
                recyclerAdapterPastStickies.setPastStickiesVisibleIndex(pastStickiesVisibleIndex)
                recyclerAdapterPastStickies.selectedIndex = RecyclerView.NO_POSITION
                recyclerAdapterPastStickies.notifyDataSetChanged()
                imageButtonApply.setEnabled(false)
                updatePreview()
            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) { //テキスト変更前
            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) { //テキスト変更中
            }
        })


        /*** 適用ボタンが押された ***/
        imageButtonApply.setOnClickListener(object : View.OnClickListener {
            // Sends RESULT_OK with the selected sticky's clone under APPLY_STICKY_DATA. If the row
            // no longer maps to a sticky, the intent carries no extra.
            override fun onClick(v: View?) {

                hideKeyboardAndRemoveFocusFromEditText()

                // この Fragment に適用ボタンが押されたことを渡す
                val resultIntent = Intent()
                val selectedIndex = recyclerAdapterPastStickies.selectedIndex
                if( selectedIndex < 0 )
                {
                }
                else{
                    val vindex = if (selectedIndex >= 0 && selectedIndex < pastStickiesVisibleIndex.size) pastStickiesVisibleIndex[selectedIndex] else -1
                    if( vindex >= 0 ){
                        resultIntent.putExtra(APPLY_STICKY_DATA, pastStickies[vindex].sticky.clone())
                    }
                }
                // createPendingResult routes the intent to the hosting activity's onActivityResult
                // with targetRequestCode. A canceled PendingIntent is ignored, and the dialog is
                // dismissed either way.
                val pendingResult = requireActivity().createPendingResult(
                    targetRequestCode,
                    resultIntent,
                    PendingIntent.FLAG_ONE_SHOT
                )
                try {
                    pendingResult.send(Activity.RESULT_OK)
                } catch (e: PendingIntent.CanceledException) {
                }
                dismiss()
            }
        })


        /*** キャンセルボタンが押された ***/
        buttonCancel.setOnClickListener(object : View.OnClickListener {
            // Sends RESULT_CANCELED with an empty intent through the same pending-result route as
            // the apply button, so the activity sees a reply under the same request code.
            override fun onClick(v: View?) {

                hideKeyboardAndRemoveFocusFromEditText()

                // この Fragment に「何もしない」が渡す
                val resultIntent = Intent()
                val pendingResult = requireActivity().createPendingResult(
                    targetRequestCode,
                    resultIntent,
                    PendingIntent.FLAG_ONE_SHOT
                )
                try {
                    pendingResult.send(Activity.RESULT_CANCELED)
                } catch (e: PendingIntent.CanceledException) {
                }
                dismiss()
            }
        })

        // Fills the preview for the initial selection. The setText call below may then clear it,
        // and onStart shows the pending selection again.
        updatePreview()

        // This must come after updatePreview and the listener setup. setText runs
        // afterTextChanged, which reapplies the saved filter and clears the selection. onStart
        // then restores the newest sticky's or the saved selection.
        editTextSearch.setText(searchText)
        hideKeyboardAndRemoveFocusFromEditText()

        return dialog
    }

    /**
     * Saves the request code, the selected visible row and the search text. Clearing the target
     * fragment before calling super leaves only the request code on the fragment, and
     * onCreateDialog restores that code from the bundle.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(BUNDLE_KEY_RESULT_CODE, targetRequestCode)
        outState.putInt(
            BUNDLE_KEY_SELECTED_INDEX_BACKUP,
            recyclerAdapterPastStickies.selectedIndex
        )
        outState.putString(
            BUNDLE_KEY_SEARCH_TEXT,
            editTextSearch.text.toString()
        )
        setTargetFragment(null, targetRequestCode)
        super.onSaveInstanceState(outState)
    }

    /**
     * Applies the pending selection once and resets it to NO_POSITION, so later onStart calls keep
     * whatever the user has chosen since. After a restore, the saved row is a position in the
     * filtered list, which the same search text has already rebuilt in onCreateDialog before this
     * runs.
     */
    override fun onStart() {
        // 回転前に選択しているタブを選択状態に
        if (savedInstanceStateSelectedIndex >= 0) {
            recyclerAdapterPastStickies.selectedIndex = savedInstanceStateSelectedIndex
            recyclerAdapterPastStickies.notifyDataSetChanged()
            imageButtonApply.setEnabled(savedInstanceStateSelectedIndex >= 0 )
            updatePreview()
            savedInstanceStateSelectedIndex = RecyclerView.NO_POSITION
        }
        super.onStart()
    }
}
