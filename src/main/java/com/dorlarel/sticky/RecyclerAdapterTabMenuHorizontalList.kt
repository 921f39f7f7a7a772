/*
 * Builds the horizontal row of choices shown under the selected edit tab: text colours, alignment
 * icons or paper colours. setSelectedTab stores the tab and, for the two colour tabs, loads a
 * sorted palette from DBDao into sortedColor. getItemCount and onBindViewHolder read that tab and
 * list, so the tab must be set before rows are counted or bound. Each bound row shows some of its
 * five child views, keeps its colour in the holder, and gets the selected background when it
 * matches the value held by sticky. A tap on any child view reaches the registered listener with
 * the row position and that colour.
 */
package com.dorlarel.sticky

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dorlarel.sticky.db.ColorItemDto
import com.dorlarel.sticky.db.DBDao
import com.dorlarel.sticky.db.Sticky

/**
 * The constructor tab is stored without loading a palette, so a colour tab passed here yields zero
 * rows until setSelectedTab is called.
 */
class RecyclerAdapterTabMenuHorizontalList(
    private val context: Context,
    private var selectedTab: EditActivity.TabType?,
    var sticky: Sticky
) :
    RecyclerView.Adapter<RecyclerAdapterTabMenuHorizontalList.ViewHolder>() {

    companion object {
        /**
         * Row backgrounds as ARGB ints for setBackgroundColor; the unselected value has zero
         * alpha, so it is fully transparent.
         */
        const val BG_COLOR_NOT_SELECTED = 0x00000000
        const val BG_COLOR_SELECTED = 0x7f7f7f7f
    }

    /** Each adapter keeps its own listener, so it goes with the activity that set it. */
    private var listener: OnItemClickListener? = null

    private val _inflater = LayoutInflater.from(context)

    /**
     * Tint for the alignment icons; the literal is a Long because it exceeds Int.MAX_VALUE, so
     * toInt keeps its 32 ARGB bits. A new value shows only on the next bind.
     */
    var iconColor = 0xffeeeeee.toInt()
    /**
     * Replaced, not mutated, by setSelectedTab; it keeps the last colour palette while the
     * alignment tab is shown.
     */
    private var sortedColor = arrayListOf<ColorItemDto>()

    override fun getItemCount(): Int {

        // No tab selected means an empty row.
        if (selectedTab == null) {
            return 0
        }

        // For example, a text palette of 12 entries gives 12 rows, while the alignment tab gives
        // one row per TextAlign constant whatever the palette holds.
        return when (selectedTab!!) {
            EditActivity.TabType.TextFormat -> {
                sortedColor.size
            }
            EditActivity.TabType.TextAlign -> {
                Sticky.TextAlign.values().size
            }
            EditActivity.TabType.Paper -> {
                sortedColor.size
            }
            else -> {
                0
            }
        }
    }

    /**
     * Holders are recycled across tabs, so each branch sets the visibility of all five child
     * views. The first pass fills content; the second sets the selection background.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        when (selectedTab) {
            EditActivity.TabType.TextFormat -> {
                viewHolder.imageViewShadow.visibility = ImageView.GONE
                viewHolder.imageViewWhite.visibility = ImageView.GONE
                viewHolder.imageViewHighlight.visibility = ImageView.GONE
                viewHolder.imageViewAlign.visibility = ImageView.GONE
                viewHolder.textView.visibility = TextView.VISIBLE

                // Stored on the holder so a tap reports this colour.
                viewHolder.color = sortedColor[position].color.toInt()
                viewHolder.textView.setTextColor(viewHolder.color)

                viewHolder.textView.text = "A"
                viewHolder.textView.textSize = 24.0f
                viewHolder.textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            }
            EditActivity.TabType.TextAlign -> {
                viewHolder.imageViewShadow.visibility = ImageView.GONE
                viewHolder.imageViewWhite.visibility = ImageView.GONE
                viewHolder.imageViewHighlight.visibility = ImageView.GONE
                viewHolder.imageViewAlign.visibility = ImageView.VISIBLE
                viewHolder.textView.visibility = TextView.GONE

                // The row position is mapped to a TextAlign and then to its icon resource.
                viewHolder.imageViewAlign.setImageResource(
                    Sticky.TextAlign.getIconIdOfTextAlign(
                        Sticky.TextAlign.getTextAlign(position)
                    )
                )
                viewHolder.imageViewAlign.setColorFilter(iconColor)
            }
            EditActivity.TabType.Paper -> {
                viewHolder.imageViewShadow.visibility = ImageView.VISIBLE
                viewHolder.imageViewWhite.visibility = ImageView.VISIBLE
                viewHolder.imageViewHighlight.visibility = ImageView.VISIBLE
                viewHolder.imageViewAlign.visibility = ImageView.GONE
                viewHolder.textView.visibility = TextView.GONE

                viewHolder.color = sortedColor[position].color.toInt()
                viewHolder.imageViewWhite.setColorFilter(viewHolder.color)
                // Full opacity, overriding any alpha left by an earlier bind.
                viewHolder.imageViewWhite.imageAlpha = 255
            }
            else -> {
            }
        }

        when (selectedTab) {
            EditActivity.TabType.TextFormat -> {
                // The sticky's text colour is compared with the palette value directly, whereas
                // the paper branch below compares against the toInt form.
                if (sticky.textColor == sortedColor[position].color) {
                    viewHolder.relativeLayoutBg.setBackgroundColor(BG_COLOR_SELECTED)
                } else {
                    viewHolder.relativeLayoutBg.setBackgroundColor(BG_COLOR_NOT_SELECTED)
                }
            }
            EditActivity.TabType.TextAlign -> {
                // Selection holds only while each TextAlign number equals the position that
                // getTextAlign maps to it.
                if (sticky.textAlign.number == position) {
                    viewHolder.relativeLayoutBg.setBackgroundColor(BG_COLOR_SELECTED)
                } else {
                    viewHolder.relativeLayoutBg.setBackgroundColor(BG_COLOR_NOT_SELECTED)
                }
            }
            EditActivity.TabType.Paper -> {
                if (sticky.paperColorRGB == sortedColor[position].color.toInt()) {
                    viewHolder.relativeLayoutBg.setBackgroundColor(BG_COLOR_SELECTED)
                } else {
                    viewHolder.relativeLayoutBg.setBackgroundColor(BG_COLOR_NOT_SELECTED)
                }
            }
            else -> {
                // With no tab, every row is unselected.
                viewHolder.relativeLayoutBg.setBackgroundColor(BG_COLOR_NOT_SELECTED)
            }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, type: Int): ViewHolder {
        // attachToRoot is false because the RecyclerView adds the item view itself.
        val view = _inflater.inflate(R.layout.recycler_item_tab_menu, viewGroup, false)

        return ViewHolder(view)
    }

    /**
     * Inner, so onClick can read the adapter's listener. Every child view shares one click
     * handler, so a tap anywhere in the row reports the same position and colour.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val relativeLayoutBg: RelativeLayout =
            view.findViewById(R.id.recyclerItemTabMenu_relativeLayout_bg)
        val imageViewShadow: ImageView =
            view.findViewById(R.id.recyclerItemTabMenu_ImageView_shadow)
        val imageViewWhite: ImageView =
            view.findViewById(R.id.recyclerItemTabMenu_ImageView_white)
        val imageViewHighlight: ImageView =
            view.findViewById(R.id.recyclerItemTabMenu_ImageView_highlight)
        val imageViewAlign: ImageView =
            view.findViewById(R.id.recyclerItemTabMenu_ImageView_align)
        val textView: TextView =
            view.findViewById(R.id.recyclerItemTabMenu_TextView_text)
        /**
         * Reported for rows whose bind set no colour.
         */
        var color = 0x00ffffff

        init {
            relativeLayoutBg.setOnClickListener(this)
            imageViewShadow.setOnClickListener(this)
            imageViewWhite.setOnClickListener(this)
            imageViewHighlight.setOnClickListener(this)
            imageViewAlign.setOnClickListener(this)
            textView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            if (listener != null) {
                // With no listener registered, taps are ignored.
                listener!!.onItemClick(v, this.layoutPosition, color)
            }
        }
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int, color: Int)
    }

    /**
     * Replaces any earlier listener; only one is kept.
     */
    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    /**
     * Alignment and null keep the previous sortedColor. Nothing here notifies the RecyclerView, so
     * rows change only when the caller asks for a refresh.
     */
    fun setSelectedTab(selectedTab: EditActivity.TabType?) {
        this.selectedTab = selectedTab

        when (selectedTab) {
            EditActivity.TabType.TextFormat -> {
                sortedColor = DBDao.findColorPaletteTextSorted(context)
            }
            EditActivity.TabType.Paper -> {
                sortedColor = DBDao.findColorPaletteBGSorted(context)
            }
            else -> {
            }
        }
    }
}
