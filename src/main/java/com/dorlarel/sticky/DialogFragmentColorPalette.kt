/*
 * Lets the user edit the saved colour palette for either text or paper. The user can select,
 * drag-reorder, add and delete swatches in a grid, and mix a colour with three HSV bars or a
 * six-digit hex field. The colorPalette list is shared by the grid adapter, the drag callback and
 * the add and delete buttons. It reaches DBDao only when OK is pressed, replacing every row for
 * the tab, and a PendingIntent result then goes back under targetRequestCode. createColor is the
 * one working colour kept in step across the bars, hex field and preview, and thumbFlag stops
 * slider-written text from being parsed back.
 */
package com.dorlarel.sticky

import android.app.Activity
import android.app.Dialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.dorlarel.sticky.customize_view.HSVColorPaletteBar
import com.dorlarel.sticky.db.ColorItem
import com.dorlarel.sticky.db.ColorItemDto
import com.dorlarel.sticky.db.DBDao
import com.dorlarel.sticky.pref.PrefIO
import kotlin.math.floor

class DialogFragmentColorPalette : DialogFragment() {

    companion object {
        // 保存(Bundle)用
        const val BUNDLE_KEY_RESULT_CODE = "bundleKey_resultCode"
        /**
         * Each key is written in onSaveInstanceState and read back in onCreateDialog when the
         * dialog is recreated.
         */
        const val BUNDLE_KEY_SELECTED_INDEX_BACKUP = "bundleKey_selectedIndex_backup"
        const val BUNDLE_KEY_CREATE_COLOR = "bundleKey_createColor"
        const val BUNDLE_KEY_SELECTED_TAB = "bundleKey_selectedTab"
        const val BUNDLE_KEY_COLOR_PALETTE = "bundleKey_colorPalette"
    }

    // daoから取得した色のリスト
    var colorPalette = ArrayList<ColorItemDto>()

    /**
     * Built in onCreateDialog; its selectedIndex, with -1 meaning nothing selected, is the
     * position that the drag, add, delete and tap code all read and adjust.
     */
    private var recyclerAdapterColorPalette: RecyclerAdapterColorPalette? = null
    /**
     * Lets the global layout listener compute the grid's column count only once, on the first
     * layout pass that reaches it.
     */
    private var recyclerviewSpanCalcFinished: Boolean = false
    /**
     * The colour being mixed, as an ARGB Int; it starts as opaque red and is replaced by the saved
     * value when the dialog is recreated.
     */
    private var createColor = Color.argb(255, 255, 0, 0)

    /**
     * Chooses which DBDao table is loaded and saved and which preview is shown; a fresh dialog
     * gets it from setSelectedTab.
     */
    private var selectedTab = EditActivity.TabType.TextFormat
    private var imageViewWhite: ImageView? = null
    private var textViewA: TextView? = null
    var colorPaletteH: HSVColorPaletteBar? = null
    var colorPaletteS: HSVColorPaletteBar? = null
    var colorPaletteV: HSVColorPaletteBar? = null
    private var textViewSharp: TextView? = null
    private var editTextRGB: EditText? = null
    /**
     * Set true by a slider callback just before it rewrites the hex text, so afterTextChanged
     * skips parsing that text; afterTextChanged clears it after every change.
     */
    private var thumbFlag = false

    /**
     * Restores state when recreated, builds the dialog and its grid, theme and preview, then wires
     * the sliders, text watcher and buttons that all work on colorPalette and createColor.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Stays -1, meaning no selection, for a fresh dialog; only a restored Bundle supplies
        // another value.
        var selectedIndex = -1

        createColor = Color.argb(255, 255, 0, 0)

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(BUNDLE_KEY_RESULT_CODE)) {
                // ターゲットフラグメントを外し、リクエストコードだけ復元する
                setTargetFragment(null, savedInstanceState.getInt(BUNDLE_KEY_RESULT_CODE))
            }

            // These values come from onSaveInstanceState, which always writes all five keys.
            selectedIndex = savedInstanceState.getInt(BUNDLE_KEY_SELECTED_INDEX_BACKUP)
            createColor = savedInstanceState.getInt(BUNDLE_KEY_CREATE_COLOR)
            selectedTab = EditActivity.TabType.getTabType(
                savedInstanceState.getInt(
                    BUNDLE_KEY_SELECTED_TAB
                )
            )
            // A missing list makes the code reload from the database for the restored tab; a tab
            // other than TextFormat or Paper leaves the list empty.
            val tmpColorPalette: ArrayList<ColorItem>? =
                savedInstanceState.getParcelableArrayList<ColorItem>(BUNDLE_KEY_COLOR_PALETTE)

            // Starts empty so the branches below either replace it with a database list or refill
            // it item by item.
            colorPalette = ArrayList()
            if (tmpColorPalette == null) {
                when (selectedTab) {
                    EditActivity.TabType.TextFormat -> {
                        colorPalette =
                            DBDao.findColorPaletteTextSorted(requireActivity())
                    }
                    EditActivity.TabType.Paper -> {
                        colorPalette =
                            DBDao.findColorPaletteBGSorted(requireActivity())
                    }
                    else -> {
                    }
                }
            } else {
                // Each parcelable ColorItem is turned back into the ColorItemDto form the rest of
                // the dialog works on.
                tmpColorPalette.forEach {
                    colorPalette.add(it.getDto())
                }
            }
        }
        // ダイアログのインスタンスを生成
        val dialog = Dialog(requireActivity())

        // タイトル非表示
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        // レイアウトを指定
        dialog.setContentView(R.layout.dialog_fragment_color_palette)

        // ダイアログのサイズを指定
        dialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // 背景を透明にする
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // dialog外のタッチイベントを抑制
        dialog.setCanceledOnTouchOutside(false)

        // 部品の取得
        val colorPaletteDialog_LinearLayout =
            dialog.findViewById<View>(R.id.colorPaletteDialog_linearLayout_BG) as LinearLayout
        // Local views are only used inside this method, while the fields assigned below are also
        // used by the helper methods and listeners.
        val colorPaletteDialog_RecyclerView_ColorPalette =
            dialog.findViewById<View>(R.id.colorPaletteDialog_RecyclerView_ColorPalette) as RecyclerView
        val colorPaletteDialog_ImageButton_apply =
            dialog.findViewById<View>(R.id.colorPaletteDialog_ImageButton_apply) as ImageButton
        val colorPaletteDialog_ImageButton_delete =
            dialog.findViewById<View>(R.id.colorPaletteDialog_ImageButton_delete) as ImageButton
        val colorPaletteDialog_Button_cancel =
            dialog.findViewById<View>(R.id.colorPaletteDialog_Button_cancel) as Button
        val colorPaletteDialog_Button_OK =
            dialog.findViewById<View>(R.id.colorPaletteDialog_Button_OK) as Button
        val colorPaletteDialog_ImageView_shadow =
            dialog.findViewById<View>(R.id.colorPaletteDialog_ImageView_shadow) as ImageView
        // Kept as a field because updateCreateColor tints it outside this method.
        imageViewWhite = dialog.findViewById<View>(R.id.colorPaletteDialog_ImageView_white) as ImageView
        val colorPaletteDialog_ImageView_highlight =
            dialog.findViewById<View>(R.id.colorPaletteDialog_ImageView_highlight) as ImageView
        textViewA = dialog.findViewById<View>(R.id.colorPaletteDialog_TextView_A) as TextView
        colorPaletteH = dialog.findViewById<View>(R.id.colorPaletteDialog_HSVColorPaletteBar_H) as HSVColorPaletteBar
        colorPaletteS = dialog.findViewById<View>(R.id.colorPaletteDialog_HSVColorPaletteBar_S) as HSVColorPaletteBar
        colorPaletteV = dialog.findViewById<View>(R.id.colorPaletteDialog_HSVColorPaletteBar_V) as HSVColorPaletteBar
        textViewSharp = dialog.findViewById<View>(R.id.colorPaletteDialog_TextView_sharp) as TextView
        editTextRGB = dialog.findViewById<View>(R.id.colorPaletteDialog_EditText_RGB) as EditText

        // レイアウトマネージャーを設定
        val colorPaletteLayoutManager = GridLayoutManager(context, 2)
        // Two columns is only a starting value; the layout listener below replaces it once the
        // grid's width is known.
        colorPaletteDialog_RecyclerView_ColorPalette.layoutManager = colorPaletteLayoutManager
        // Adapterを生成
        recyclerAdapterColorPalette = RecyclerAdapterColorPalette(
            requireContext(),
            selectedTab,
            colorPalette,
            onItemClick
        )
        recyclerAdapterColorPalette!!.selectedIndex = selectedIndex
        // Adapterを登録
        colorPaletteDialog_RecyclerView_ColorPalette.adapter = recyclerAdapterColorPalette

        // Cleared so the listener measures this dialog's RecyclerView instead of trusting a value
        // from an earlier creation.
        recyclerviewSpanCalcFinished = false
        colorPaletteDialog_RecyclerView_ColorPalette.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (recyclerviewSpanCalcFinished == false) {
                    // Worked example: with a width of 1080 px and a density of 3, widthOfOne is
                    // 126 px and the ratio is 8.57, so floor gives 8 columns.
                    val width: Int = colorPaletteDialog_RecyclerView_ColorPalette.measuredWidth
                    val resource: Resources = this@DialogFragmentColorPalette.resources
                    val scale = resource.displayMetrics.density
                    // Each swatch cell is treated as 42 dp, converted to pixels with the screen
                    // density.
                    val widthOfOne = 42 * scale
                    val ratio = width.toDouble() / widthOfOne.toDouble()
                    val columnMinNumber = floor(ratio).toInt()

                    colorPaletteLayoutManager.spanCount = columnMinNumber
                    colorPaletteLayoutManager.requestLayout()
                    recyclerviewSpanCalcFinished = true
                }
            }
        })

        //ドラッグアンドドロップの機能を実装する
        //ItemTouchHelper.SimpleCallback(ドラッグ, スワイプ)
        val simpleCallback: ItemTouchHelper.SimpleCallback = object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP
                    or ItemTouchHelper.DOWN
                    or ItemTouchHelper.LEFT
                    or ItemTouchHelper.RIGHT, 0
        ) {
            //アイテムがドラッグされたら実行される
            override fun onMove(recyclerView: RecyclerView, source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                // source : ドラッグの起点。 target : ドラッグの終点。

                val s = source.getAdapterPosition()    // 位置がわからなくなる場合；RecyclerView.NO_POSITION
                // The adapter positions at the moment of the move; the list and the selection are
                // changed only when both holders have the same view type.
                val t = target.getAdapterPosition()
                if (source.getItemViewType() == target.getItemViewType()) {
                    // 起点終点が両方選択中アイテムより小さい or 大きい 場合はiはいじらない
                    val i = recyclerAdapterColorPalette!!.selectedIndex
                    // Keeps selectedIndex on the same colour while another item moves. For
                    // example, with the selection at 3, dragging 1 to 4 shifts it down to 2.
                    // Dragging 5 to 2 shifts it up to 4, and moves with both ends on one side of 3
                    // leave it alone.
                    if ((i < s) and (i < t) or (s < i) and (t < i)) {
                        // none
                    } else if (i == s) {
                        recyclerAdapterColorPalette!!.selectedIndex = t;
                    } else if ((s < i) and (i <= t)) {  // 起点i, 終点tはsのドラッグで一つ小さい結果になる
                        recyclerAdapterColorPalette!!.selectedIndex = i - 1
                    } else if ((t <= i) and (i < s)) {
                        recyclerAdapterColorPalette!!.selectedIndex = i + 1
                    }

                    // アイテムを移動
                    colorPalette.add(t, colorPalette.removeAt(s))
                    // アイテムが移動したことをアダプターに教える
                    recyclerAdapterColorPalette!!.notifyItemMoved(s, t)
                }
                // Returning true tells ItemTouchHelper the move was handled, so the drag carries
                // on from the target position.
                return (true)
            }

            //アイテムがスワイプされたら実行される
            override fun onSwiped(source: RecyclerView.ViewHolder, direction: Int) {
            }

            //アイテムの操作が完了したら実行される
            override fun clearView(recyclerView: RecyclerView, source: RecyclerView.ViewHolder) {
                // Runs once the drag is dropped; rebinding every item lets the selection highlight
                // follow the updated selectedIndex.
                super.clearView(recyclerView, source)

                // アダプターに描画し直すように教える
                recyclerAdapterColorPalette!!.notifyDataSetChanged()
            }
        }

        //ItemTouchHelperを生成
        val itemTouchHelper = ItemTouchHelper(simpleCallback)
        //ItemTouchHelperを RecyclerView にセット
        itemTouchHelper.attachToRecyclerView(colorPaletteDialog_RecyclerView_ColorPalette)

        // Defaults are the dark theme's drawables and a light icon colour; the WHITE background
        // preference swaps in the light set with a dark icon colour.
        var iconTheme = R.drawable.bg_b_ic_button
        var viewTheme = R.drawable.bg_b_view_border
        var reverseColor = 0xFFEEEEEE.toInt()
        var tabTheme = R.drawable.bg_b_tab_light
        if (getBackgroundType() == PrefIO.BackgroundType.WHITE) {
            tabTheme = R.drawable.bg_w_tab_light
            iconTheme = R.drawable.bg_w_ic_button
            viewTheme = R.drawable.bg_w_view_border
            reverseColor = 0xFF424242.toInt()
        }
        colorPaletteDialog_LinearLayout.setBackgroundResource(tabTheme)
        colorPaletteDialog_ImageButton_apply.setBackgroundResource(iconTheme)
        colorPaletteDialog_ImageButton_delete.setBackgroundResource(iconTheme)
        colorPaletteDialog_ImageButton_apply.setColorFilter(reverseColor)
        colorPaletteDialog_ImageButton_delete.setColorFilter(reverseColor)
        colorPaletteDialog_RecyclerView_ColorPalette.setBackgroundResource(viewTheme)
        editTextRGB?.setBackgroundResource(viewTheme)
        textViewSharp?.setTextColor(reverseColor)
        editTextRGB?.setTextColor(reverseColor)
        // The thumbs take the icon colour as a Long.
        colorPaletteH!!.setThumbColor(reverseColor.toLong())
        colorPaletteS!!.setThumbColor(reverseColor.toLong())
        colorPaletteV!!.setThumbColor(reverseColor.toLong())

        // Text palettes preview the colour on a bold "A"; paper palettes tint an image and show
        // its shadow and highlight layers instead.
        when (selectedTab) {
            EditActivity.TabType.TextFormat -> {
                colorPaletteDialog_ImageView_shadow.visibility = View.GONE
                imageViewWhite!!.visibility = View.GONE
                colorPaletteDialog_ImageView_highlight.visibility = View.GONE
                textViewA!!.visibility = View.VISIBLE
                textViewA?.setText("A")
                // An empty palette, all of it deleted, shows the colour being made instead. The same
                // holds for the Paper branch below.
                textViewA!!.setTextColor(colorPalette.getOrNull(0)?.color?.toInt() ?: createColor)
                textViewA!!.setTextSize(24f)
                textViewA!!.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            }
            EditActivity.TabType.Paper -> {
                colorPaletteDialog_ImageView_shadow.visibility = View.VISIBLE
                imageViewWhite!!.visibility = View.VISIBLE
                colorPaletteDialog_ImageView_highlight.visibility = View.VISIBLE
                textViewA!!.visibility = View.GONE
                imageViewWhite!!.setColorFilter(colorPalette.getOrNull(0)?.color?.toInt() ?: createColor)
                // Makes the tinted paper image fully opaque.
                imageViewWhite!!.setImageAlpha(255)
            }
            else -> {
            }
        }

        // Each bar gets its channel and then createColor, so all three thumbs start at the same
        // colour. updateCreateColor then replaces the first-swatch tint set just above with
        // createColor.
        colorPaletteH!!.setPaletteType(HSVColorPaletteBar.PaletteType.H)
        colorPaletteS!!.setPaletteType(HSVColorPaletteBar.PaletteType.S)
        colorPaletteV!!.setPaletteType(HSVColorPaletteBar.PaletteType.V)
        colorPaletteH!!.setRGB(createColor)
        colorPaletteS!!.setRGB(createColor)
        colorPaletteV!!.setRGB(createColor)
        updateCreateColor(createColor)
        // This text is set before the watcher is attached below, so it is not parsed back into the
        // bars.
        updateRGBText(createColor)

        // スライダー操作時にHSVから色を作り直し、他のバーとRGBテキストに反映する
        colorPaletteH!!.setOnTouchAndValueChange {
            // Each bar callback rebuilds the colour from all three current bar values, so moving
            // one bar keeps the other two channels.
            val hsv = FloatArray(3)
            hsv[0] = colorPaletteH!!.value
            hsv[1] = colorPaletteS!!.value
            hsv[2] = colorPaletteV!!.value
            createColor = Color.HSVToColor(hsv)
            // Raised before updateRGBText so the watcher ignores the text this slider change
            // writes; the hue is then passed to the other two bars.
            thumbFlag = true
            updateRGBText(createColor)
            colorPaletteS!!.setH(colorPaletteH!!.value)
            colorPaletteV!!.setH(colorPaletteH!!.value)
            updateCreateColor(createColor)
        }
        colorPaletteS!!.setOnTouchAndValueChange {
            val hsv = FloatArray(3)
            hsv[0] = colorPaletteH!!.value
            hsv[1] = colorPaletteS!!.value
            hsv[2] = colorPaletteV!!.value
            createColor = Color.HSVToColor(hsv)
            thumbFlag = true
            updateRGBText(createColor)
            colorPaletteH!!.setS(colorPaletteS!!.value)
            colorPaletteV!!.setS(colorPaletteS!!.value)
            updateCreateColor(createColor)
        }
        colorPaletteV!!.setOnTouchAndValueChange {
            val hsv = FloatArray(3)
            hsv[0] = colorPaletteH!!.value
            hsv[1] = colorPaletteS!!.value
            hsv[2] = colorPaletteV!!.value
            createColor = Color.HSVToColor(hsv)
            thumbFlag = true
            updateRGBText(createColor)
            colorPaletteH!!.setV(colorPaletteV!!.value)
            colorPaletteS!!.setV(colorPaletteV!!.value)
            updateCreateColor(createColor)
        }

        // Starts cleared so that the first edit typed by the user is parsed.
        thumbFlag = false
        editTextRGB!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // スライダー操作によるテキスト更新の時は処理しない
                if (!thumbFlag) {
                    // Only exactly six characters are parsed. For example, "00ff80" becomes
                    // "FF00ff80", which is 0xFF00FF80 as a Long, and toInt turns that into an
                    // opaque ARGB colour. Text that is not hex gives null and is ignored.
                    val text = s.toString()
                    if (text.length == 6) {
                        val color: Long? = ("FF" + text).toLongOrNull(radix = 16)
                        if (color != null) {
                            createColor = color.toInt()
                            colorPaletteH!!.setRGB(createColor)
                            colorPaletteS!!.setRGB(createColor)
                            colorPaletteV!!.setRGB(createColor)
                            updateCreateColor(createColor)
                        }
                    }
                }
                // 文字変更の時、テキストフラグをリセットする
                thumbFlag = false
            }
        })

        // 作成した色をパレットに追加する
        colorPaletteDialog_ImageButton_apply.setOnClickListener(object : View.OnClickListener {
            // Adds createColor as a new swatch at the selected position, or at 0 when nothing is
            // selected.
            override fun onClick(v: View) {

                // Inserting at the selected position pushes the selected swatch one place right.
                // For example, with the selection at 2, the new colour goes to 2 and selectedIndex
                // becomes 3, so the old swatch stays highlighted.
                var selected = recyclerAdapterColorPalette!!.selectedIndex
                if (selected >= 0) {
                    recyclerAdapterColorPalette!!.selectedIndex = selected + 1
                } else {
                    selected = 0
                }
                val dto = ColorItemDto()
                // toLong sign-extends the Int, so an opaque colour is stored as a negative Long;
                // toInt elsewhere gives back the same ARGB value.
                dto.color = createColor.toLong()
                colorPalette.add(selected, dto)
                recyclerAdapterColorPalette!!.notifyDataSetChanged()
            }
        })
        colorPaletteDialog_ImageButton_delete.setOnClickListener(object : View.OnClickListener {
            // Removes the selected swatch and clears the selection; nothing happens when nothing
            // is selected, and the palette may end up empty.
            override fun onClick(v: View) {
                // 選択されている色を削除する
                val selected = recyclerAdapterColorPalette!!.selectedIndex
                if (selected >= 0) {
                    colorPalette.removeAt(selected)
                    recyclerAdapterColorPalette!!.selectedIndex = -1
                    recyclerAdapterColorPalette!!.notifyDataSetChanged()
                }
            }
        })
        // データ保存しないで戻ります
        colorPaletteDialog_Button_cancel.setOnClickListener(object : View.OnClickListener {
            // Closes without writing to the database, sending RESULT_CANCELED under
            // targetRequestCode through the hosting activity's onActivityResult.
            override fun onClick(v: View) {
                // 編集テキストからフォーカスを外してソフトキーボードを落とす
                hideKeyboardAndRemoveFocusFromEditText()
                val intent = Intent()
                val pendingIntent: PendingIntent? = requireActivity().createPendingResult(
                    targetRequestCode,
                    intent,
                    PendingIntent.FLAG_ONE_SHOT
                )
                try {
                    // RESULT_CANCELED == 0
                    pendingIntent!!.send(Activity.RESULT_CANCELED)
                } catch (e: PendingIntent.CanceledException) {
                }
                // The result is sent before dismiss, so the activity gets it even though the
                // dialog closes right away.
                dismiss()
            }
        })
        // データ保存します
        colorPaletteDialog_Button_OK.setOnClickListener(object : View.OnClickListener {
            // Saves the edited palette for the current tab, then reports RESULT_OK under
            // targetRequestCode.
            override fun onClick(v: View) {
                // 編集テキストからフォーカスを外してソフトキーボードを落とす
                hideKeyboardAndRemoveFocusFromEditText()

                // Each item's number is set to its grid position, so the saved rows record the
                // order the user arranged.
                val size = colorPalette.size
                for (i in 0 until size) {
                    colorPalette[i].number = i.toLong()
                }
                when (selectedTab) {
                    EditActivity.TabType.TextFormat -> {
                        // The whole table for this tab is cleared and refilled, so deleted
                        // swatches disappear and every remaining one is written again.
                        DBDao.deleteColorPaletteTextAll(requireContext())
                        colorPalette.forEach {
                            DBDao.insertColorPaletteText(requireContext(), it)
                        }
                    }
                    EditActivity.TabType.Paper -> {
                        DBDao.deleteColorPaletteBGAll(requireContext())
                        colorPalette.forEach {
                            DBDao.insertColorPaletteBG(requireContext(), it)
                        }
                    }
                    else -> {
                    }
                }
                // Built the same way as the cancel path, only with RESULT_OK.
                val intent = Intent()
                val pendingIntent: PendingIntent? = requireActivity().createPendingResult(
                    targetRequestCode,
                    intent,
                    PendingIntent.FLAG_ONE_SHOT
                )
                try {
                    // RESULT_OK == -1
                    pendingIntent!!.send(Activity.RESULT_OK)
                } catch (e: PendingIntent.CanceledException) {
                }
                dismiss()
            }
        })
        // Runs at creation so the hex field does not start focused.
        hideKeyboardAndRemoveFocusFromEditText()

        return dialog
    }

    // リストがタップされてラムダで引数としてindexが送られる。
    private val onItemClick: (Int) -> Unit = {
        if (it == recyclerAdapterColorPalette!!.selectedIndex) {
            // Tapping the selected swatch again deselects it and leaves createColor unchanged.
            recyclerAdapterColorPalette!!.selectedIndex = -1
        } else {
            // Selecting a swatch loads its colour into createColor and the hex text. Because
            // thumbFlag is false here, the watcher parses that text and moves the three bars and
            // the preview to the swatch colour.
            recyclerAdapterColorPalette!!.selectedIndex = it
            createColor = colorPalette[it].color.toInt()
            updateRGBText(createColor)
        }
        recyclerAdapterColorPalette!!.notifyDataSetChanged()
    }

    /**
     * Reads the background preference, falling back to WHITE when it has never been stored.
     */
    private fun getBackgroundType(): PrefIO.BackgroundType {
        val backgroundTypeNumber: Int = PrefIO.getInteger(
            requireContext(),
            getString(R.string.preference_key_background_type),
            PrefIO.BackgroundType.WHITE.number
        )
        return PrefIO.BackgroundType.getBackgroundType(backgroundTypeNumber)
    }


    /**
     * Hides the keyboard only while the hex field is attached to a window, then moves focus to the
     * "#" label so the field loses focus.
     */
    private fun hideKeyboardAndRemoveFocusFromEditText() {
        // ソフトキーボードを落とす
        val inputMethodManager: InputMethodManager =
            requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // ソフトキーボードが存在しているなら
        if ((editTextRGB!!.windowToken) != null) {
            inputMethodManager.hideSoftInputFromWindow(
                editTextRGB!!.windowToken,
                InputMethodManager.HIDE_NOT_ALWAYS
            )
        }
        // 編集テキストからフォーカスを外す
        textViewSharp!!.requestFocus()
    }

    // ARGBの下位6桁(RGB)だけをテキストに表示する
    private fun updateRGBText(rgb: Int) {
        // Takes the last six hex digits of the ARGB value. For example, 0xFF00FF80 prints as
        // "ff00ff80" and shows as "00ff80"; the alpha digits are dropped.
        var rgbString = Integer.toHexString(rgb)
        rgbString = rgbString.substring(rgbString.length - 6, rgbString.length)
        editTextRGB!!.setText(rgbString)
    }

    /**
     * Shows the colour on the preview that matches the tab: the text colour of the "A" for text,
     * or the tint of the paper image for paper.
     */
    private fun updateCreateColor(rgb: Int) {
        when (selectedTab) {
            EditActivity.TabType.TextFormat -> {
                textViewA!!.setTextColor(rgb)
            }
            EditActivity.TabType.Paper -> {
                imageViewWhite!!.setColorFilter(rgb)
            }
            else -> {
            }
        }
    }

    // for state saved parameter
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        // Only the request code is kept; onCreateDialog restores it with a null target fragment.
        savedInstanceState.putInt(BUNDLE_KEY_RESULT_CODE, targetRequestCode)
        savedInstanceState.putInt(
            BUNDLE_KEY_SELECTED_INDEX_BACKUP,
            recyclerAdapterColorPalette!!.selectedIndex
        )
        savedInstanceState.putInt(BUNDLE_KEY_CREATE_COLOR, createColor)
        savedInstanceState.putInt(BUNDLE_KEY_SELECTED_TAB, selectedTab.number)

        // 色のリストをParcelableに詰め替えて保存する
        val tmpColorPalette = ArrayList<ColorItem>()
        colorPalette.forEach {
            val item = ColorItem()
            item.setDto(it)
            tmpColorPalette.add(item)
        }
        savedInstanceState.putParcelableArrayList(BUNDLE_KEY_COLOR_PALETTE, tmpColorPalette)

        // ターゲットフラグメントの参照を外す
        setTargetFragment(null, targetRequestCode)
        super.onSaveInstanceState(savedInstanceState)
    }

    /**
     * Sets the tab and loads that tab's palette, sorted, from the database. onCreateDialog builds
     * the adapter from whatever list colorPalette holds at that moment, so this must run before
     * the dialog is created. Tabs other than TextFormat and Paper leave the list unchanged.
     */
    fun setSelectedTab(context: Context, tab: EditActivity.TabType) {
        this.selectedTab = tab
        when(tab) {
            EditActivity.TabType.TextFormat -> colorPalette = DBDao.findColorPaletteTextSorted(context)
            EditActivity.TabType.Paper -> colorPalette = DBDao.findColorPaletteBGSorted(context)
            else -> {
            }
        }
    }
}
