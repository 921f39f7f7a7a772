/*
 * Shows a single sticky as a preview in a RecyclerView, applying its text, size, colour, bold and
 * italic style, alignment, paper colour and shadow. getItemCount gives one row when sticky is set
 * and none when it is null, so a row exists only while a sticky is present, and onBindViewHolder
 * dereferences it with !!. sticky is a public var that a caller can replace; every bind reads its
 * current value.
 */
package com.dorlarel.sticky

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dorlarel.sticky.db.Sticky

class RecyclerAdapterPastStickiesPreview(
    private val context: Context,
    var sticky: Sticky?,
): RecyclerView.Adapter<RecyclerAdapterPastStickiesPreview.ViewHolder>() {

    private val _inflater: LayoutInflater = LayoutInflater.from(context)

    class ViewHolder internal constructor(view: View): RecyclerView.ViewHolder(view) {
        val relativeLayoutBG: RelativeLayout = view.findViewById(R.id.recyclerItemPastStickyPreview_relativeLayout_bg)
        val imageViewShadow: ImageView = view.findViewById(R.id.recyclerItemPastStickyPreview_imageView_PaperShadow)
        val imageViewWhite: ImageView = view.findViewById(R.id.recyclerItemPastStickyPreview_imageView_PaperWhite)
        val imageViewHighlight: ImageView = view.findViewById(R.id.recyclerItemPastStickyPreview_imageView_PaperHighlight)
        val textViewText: TextView = view.findViewById(R.id.recyclerItemPastStickyPreview_TextView_text)
    }



    //おそらく表示されるアイテムの数。
    override fun getItemCount(): Int {
        // Zero rows when sticky is null, otherwise exactly one, bound at position 0.
        return if(sticky==null) 0 else 1
    }

    // bind the items from the database to the view in the card
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        viewHolder.textViewText.text = sticky!!.text
        // The Kotlin textSize setter calls setTextSize(float), which reads the value as sp, so a
        // stored 14 shows at 14sp.
        viewHolder.textViewText.textSize = sticky!!.textSize.toFloat()
        viewHolder.textViewText.setTextColor(sticky!!.textColor.toInt())

        //太字・斜体の設定。
        val style:Int = (if(sticky!!.isTextBold) Typeface.BOLD else Typeface.NORMAL) or (if(sticky!!.isTextItalic) Typeface.ITALIC else Typeface.NORMAL)
        // Bold plus italic gives BOLD_ITALIC.
        viewHolder.textViewText.setTypeface(Typeface.DEFAULT,style)

        //文字の配置
        when(sticky!!.textAlign){
            // Each case ORs one horizontal and one vertical gravity; CENTER_CENTER uses
            // Gravity.CENTER, which centres on both axes at once.
            Sticky.TextAlign.START  -> viewHolder.textViewText.gravity =   Gravity.START or Gravity.TOP
            Sticky.TextAlign.CENTER ->viewHolder.textViewText.gravity =  Gravity.CENTER_HORIZONTAL or Gravity.TOP
            Sticky.TextAlign.END   -> viewHolder.textViewText.gravity =   Gravity.END or Gravity.TOP
            Sticky.TextAlign.CENTER_START ->viewHolder.textViewText.gravity =  Gravity.START or Gravity.CENTER_VERTICAL
            Sticky.TextAlign.CENTER_CENTER  ->viewHolder.textViewText.gravity =  Gravity.CENTER
            Sticky.TextAlign.CENTER_END  ->viewHolder.textViewText.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            Sticky.TextAlign.BOTTOM_START  ->viewHolder.textViewText.gravity =   Gravity.START or Gravity.BOTTOM
            Sticky.TextAlign.BOTTOM_CENTER  ->viewHolder.textViewText.gravity =  Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
            Sticky.TextAlign.BOTTOM_END  ->viewHolder.textViewText.gravity =  Gravity.END or Gravity.BOTTOM
        }


        // The colour filter tints the paper image with the RGB colour, while imageAlpha, from 0 to
        // 255, sets its opacity separately.
        viewHolder.imageViewWhite.setColorFilter(sticky!!.paperColorRGB)
        viewHolder.imageViewWhite.imageAlpha     = sticky!!.paperColorAlpha
        //影とハイライトを設定。
        if(sticky!!.isPaperShadow){
            // Both branches set highlight and shadow alpha, 255 for opaque or 0 for hidden, so no
            // value carries over from an earlier bind.
            viewHolder.imageViewHighlight.imageAlpha = 0x00FF
            viewHolder.imageViewShadow.imageAlpha=0x00FF
        }else{
            viewHolder.imageViewHighlight.imageAlpha = 0x0000
            viewHolder.imageViewShadow.imageAlpha=0x0000
        }

    }


    // inflating the layout and initialize the viewHolder
    override fun onCreateViewHolder(viewGroup: ViewGroup, type: Int): ViewHolder {
        // Inflates without attaching; the RecyclerView adds the row to the parent itself.
        val recyclerItem: View = _inflater.inflate(R.layout.recycler_item_past_stickies_preview, viewGroup, false)
        return ViewHolder(recyclerItem)
    }




}
