/*
 * Lists saved past stickies in a RecyclerView, drawing each row's text, paper colour, shadow and
 * last-update time, and marking one row as selected. The rows are a filter over pastStickies: each
 * adapter position is mapped through pastStickiesVisibleIndex, so a caller filters by passing a
 * new index list to setPastStickiesVisibleIndex. The row whose position equals selectedIndex gets
 * a marker coloured to contrast with backgroundType. A tap on any of a row's four clickable views
 * reports the row position to onItemClick.
 */
package com.dorlarel.sticky

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dorlarel.sticky.db.PastSticky
import com.dorlarel.sticky.pref.PrefIO

/**
 * Shows only the entries of pastStickies whose indices are listed in pastStickiesVisibleIndex, in
 * that list's order. Adapter positions index the visible list, not pastStickies.
 */
class RecyclerAdapterPastStickies(
    private val context: Context,
    private var pastStickies: ArrayList<PastSticky>,
    private var pastStickiesVisibleIndex: ArrayList<Int>,
    private var backgroundType: PrefIO.BackgroundType,
    private val onItemClick:(index:Int)-> Unit,
): RecyclerView.Adapter<RecyclerAdapterPastStickies.ViewHolder>() {
    companion object {
        /**
         * The alpha byte is zero, so the marker of an unselected row is fully transparent.
         */
        const val BG_COLOR_NOT_SELECTED = 0x00000000
        /**
         * This literal is above Int.MAX_VALUE, so Kotlin types it as Long; callers apply toInt(),
         * which keeps the low 32 bits as the ARGB colour int that setTextColor and
         * setBackgroundColor take.
         */
        const val BG_COLOR_WHITE = 0xFFE7E7E7
        const val BG_COLOR_BLACK = 0xFF303030
    }

    private val _inflater: LayoutInflater = LayoutInflater.from(context)

    class ViewHolder internal constructor(view: View): RecyclerView.ViewHolder(view) {
        val linearLayoutBG: LinearLayout = view.findViewById(R.id.recyclerItemPastSticky_linearLayout_bg)
        val viewMarker: View = view.findViewById(R.id.recyclerItemPastSticky_View_marker)
        val imageViewShadow: ImageView = view.findViewById(R.id.recyclerItemPastSticky_imageView_PaperShadow)
        val imageViewWhite: ImageView = view.findViewById(R.id.recyclerItemPastSticky_imageView_PaperWhite)
        val imageViewHighlight: ImageView = view.findViewById(R.id.recyclerItemPastSticky_imageView_PaperHighlight)
        val textViewText: TextView = view.findViewById(R.id.recyclerItemPastSticky_TextView_text)
        val textViewDate: TextView = view.findViewById(R.id.recyclerItemPastSticky_TextView_date)

    }

    /**
     * Adapter position of the highlighted row, not a pastStickies index, compared with position in
     * onBindViewHolder; -1 matches no row.
     */
    var selectedIndex = -1

    //おそらく表示されるアイテムの数。
    override fun getItemCount(): Int {
        // Counts visible indices, not pastStickies, so an empty index list shows no rows even when
        // pastStickies has entries.
        return pastStickiesVisibleIndex.size
    }

    // bind the items from the database to the views in the card
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // Maps the row position to a pastStickies index; with a visible list of [4, 1], position 0
        // draws pastStickies[4] and position 1 draws pastStickies[1].
        val visibleIndex = pastStickiesVisibleIndex[position]


        viewHolder.textViewText.text = pastStickies[visibleIndex].sticky.text
        viewHolder.textViewText.setTextColor(pastStickies[visibleIndex].sticky.textColor.toInt())


        viewHolder.imageViewWhite.setColorFilter(pastStickies[visibleIndex].sticky.paperColorRGB)
        viewHolder.imageViewWhite.imageAlpha     = pastStickies[visibleIndex].sticky.paperColorAlpha
        //影とハイライトを設定。
        if(pastStickies[visibleIndex].sticky.isPaperShadow){
            // 255 makes highlight and shadow fully opaque; the else branch sets 0, so a reused
            // holder from a shadowed sticky does not keep them visible.
            viewHolder.imageViewHighlight.imageAlpha = 0x00FF
            viewHolder.imageViewShadow.imageAlpha=0x00FF
        }else{
            viewHolder.imageViewHighlight.imageAlpha = 0x0000
            viewHolder.imageViewShadow.imageAlpha=0x0000
        }


        //日付の表不段で使う
        val flags = DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME
        // lastUpdate must be non-null here, otherwise the !! throws NullPointerException; the
        // flags make the string hold both date and time.
        val dateString = DateUtils.formatDateTime(context, pastStickies[visibleIndex].sticky.lastUpdate!!.timeInMillis, flags)

        viewHolder.textViewDate.text = dateString


        //背景色の設定の設定。
        when(backgroundType){
            PrefIO.BackgroundType.WHITE->{
                // On a white background the date text and the selected marker use the dark colour;
                // every other BackgroundType takes the light colour in the else branch.
                viewHolder.textViewDate.setTextColor(BG_COLOR_BLACK.toInt())
                // Both outcomes set the marker colour, so a reused holder that was selected before
                // is reset to transparent.
                if(selectedIndex==position) viewHolder.viewMarker.setBackgroundColor(BG_COLOR_BLACK.toInt())
                else viewHolder.viewMarker.setBackgroundColor(BG_COLOR_NOT_SELECTED)

            }
            else->{
                viewHolder.textViewDate.setTextColor(BG_COLOR_WHITE.toInt())
                if(selectedIndex==position) viewHolder.viewMarker.setBackgroundColor(BG_COLOR_WHITE.toInt())
                else  viewHolder.viewMarker.setBackgroundColor(BG_COLOR_NOT_SELECTED)

            }
        }



        //リスナーの設定
        viewHolder.linearLayoutBG.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                // Passes the adapter position, the same kind of value selectedIndex holds, not the
                // pastStickies index behind the row.
                onItemClick(position)
            }
        })

        viewHolder.viewMarker.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                onItemClick(position)
            }
        })

        viewHolder.textViewText.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                onItemClick(position)
            }
        })

        viewHolder.textViewDate.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                onItemClick(position)
            }
        })







    }



    // inflating the layout and initialize the ViewHolder
    override fun onCreateViewHolder(viewGroup: ViewGroup, type: Int): ViewHolder {
        // attachToRoot is false so the RecyclerView adds the row itself; the parent is still
        // passed so the layout parameters of the item resolve against it.
        val recyclerItem: View = _inflater.inflate(R.layout.recycler_item_past_stickies, viewGroup, false)
        return ViewHolder(recyclerItem)
    }

    //表示用のフィルターをするとき。
    fun setPastStickiesVisibleIndex(vi:ArrayList<Int>){
        // Stored by reference, not copied; later getItemCount and onBindViewHolder calls read this
        // list.
        pastStickiesVisibleIndex = vi;


    }

}
