/*
 * Shows a palette of ColorItemDto colors and reports taps by position through onItemClick. On the
 * TextFormat tab each color is a bold colored letter, and on the Paper tab it is a tinted swatch.
 * Every other tab gets zero rows. The tab and the selected index are plain state read in
 * onBindViewHolder. Setting either one only stores it, so rows change only after the adapter is
 * notified and rebinds them.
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
import com.dorlarel.sticky.EditActivity.TabType
import com.dorlarel.sticky.db.ColorItemDto

class RecyclerAdapterColorPalette(
    private val context: Context,               // コンストラクタ
    private var selectedTab: TabType,
    private var sortedColor: ArrayList<ColorItemDto>,
    private val onItemClick: (Int) -> Unit      // コンストラクタ(アイテムをクリックしたときに通知)
): RecyclerView.Adapter<RecyclerAdapterColorPalette.ViewHolder>() {
    companion object {
        /**
         * Background for the row at selectedIndex. The not-selected value has zero alpha, which
         * leaves the row transparent.
         */
        const val BG_COLOR_SELECTED     = 0x7f7f7f7f
        const val BG_COLOR_NOT_SELECTED = 0x00000000
    }
    private val _inflater = LayoutInflater.from(context)
    /**
     * -1 matches no position, so no row is highlighted until an index is set.
     */
    private var _selectedIndex = -1

    /**
     * Only TextFormat and Paper have rows, one per entry in sortedColor. Other tabs show an empty
     * list.
     */
    override fun getItemCount(): Int {
        return when (selectedTab) {
            TabType.TextFormat -> { sortedColor.size }
            TabType.Paper -> { sortedColor.size }
            else -> { 0 }
        }
    }

    fun setSelectedTab(selectedTab: TabType) {
        this.selectedTab = selectedTab
    }

    /**
     * Setting changes only the stored index; rows are not rebound here.
     */
    var selectedIndex: Int
        get() = _selectedIndex
        set(index) {
            _selectedIndex = index
        }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        when (selectedTab) {
            TabType.TextFormat -> {
                // Both branches set every visibility because a recycled ViewHolder may have been
                // bound in the other mode.
                viewHolder.imageViewShadow.visibility      = View.GONE
                viewHolder.imageViewWhite.visibility       = View.GONE
                viewHolder.imageViewHighlight.visibility   = View.GONE
                viewHolder.textView.visibility             = View.VISIBLE
                viewHolder.textView.text                   = "A"
                viewHolder.textView.setTextColor(sortedColor[position].color.toInt())
                viewHolder.textView.textSize               = 24f
                viewHolder.textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            }

            TabType.Paper -> {
                viewHolder.imageViewShadow.visibility      = View.VISIBLE
                viewHolder.imageViewWhite.visibility       = View.VISIBLE
                viewHolder.imageViewHighlight.visibility   = View.VISIBLE
                viewHolder.textView.visibility             = View.GONE
                // The swatch gets its color by tinting the white image. imageAlpha is reset to
                // opaque on each bind.
                viewHolder.imageViewWhite.setColorFilter(sortedColor[position].color.toInt())
                viewHolder.imageViewWhite.imageAlpha = 0xff
            }

            else ->{}
        }

        when (selectedTab) {
            TabType.TextFormat -> {
                // Selection is checked on every bind, so a recycled row that was highlighted is
                // reset when its position is not selectedIndex.
                if (_selectedIndex == position)
                    viewHolder.relativeLayoutBG.setBackgroundColor(BG_COLOR_SELECTED)
                else
                    viewHolder.relativeLayoutBG.setBackgroundColor(BG_COLOR_NOT_SELECTED)
            }

            TabType.Paper -> {
                if (_selectedIndex == position)
                    viewHolder.relativeLayoutBG.setBackgroundColor(BG_COLOR_SELECTED)
                else
                    viewHolder.relativeLayoutBG.setBackgroundColor(BG_COLOR_NOT_SELECTED)
            }

            else -> {
                viewHolder.relativeLayoutBG.setBackgroundColor(BG_COLOR_NOT_SELECTED)
            }
        }

        when (selectedTab) {
            TabType.TextFormat -> {
                // The listener sits on the view that is visible in this mode and captures the
                // bind-time position until the row is rebound. A listener left on the other view
                // never fires because that view is GONE.
                viewHolder.textView.setOnClickListener {
                    this.onItemClick.invoke(position)
                }
            }

            TabType.Paper -> {
                viewHolder.imageViewHighlight.setOnClickListener {
                    this.onItemClick.invoke(position)
                }
            }

            else -> {}
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, type: Int): ViewHolder {
        val view = _inflater.inflate(R.layout.recycler_item_color_palette, viewGroup, false)
        return ViewHolder(view)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Child views are looked up once per inflated row and reused on every bind.
         */
        val relativeLayoutBG: RelativeLayout    = view.findViewById(R.id.recyclerItemColorPalette_relativeLayout_bg)
        val imageViewShadow: ImageView          = view.findViewById(R.id.recyclerItemColorPalette_ImageView_shadow)
        val imageViewWhite: ImageView           = view.findViewById(R.id.recyclerItemColorPalette_ImageView_white)
        val imageViewHighlight: ImageView       = view.findViewById(R.id.recyclerItemColorPalette_ImageView_highlight)
        val textView: TextView                  = view.findViewById(R.id.recyclerItemColorPalette_TextView_text)
    }
}
