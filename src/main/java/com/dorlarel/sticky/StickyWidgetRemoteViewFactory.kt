/*
 * Supplies the single row shown in a home-screen widget's collection view, built from the sticky
 * stored for this widget's id. The widget id is read once from the intent. changeSticky looks up
 * the stored data through DBDao and replaces stickyList with a one-element list; it runs at
 * construction, at each onDataSetChanged and again at each getViewAt. getViewAt turns the bold and
 * italic flags into a style span, shows one of three text views chosen by alignment, and sets
 * text, colour and size on it. Each view gets an empty fill-in intent, which Android merges with
 * the collection's pending intent template when the text is tapped.
 */
package com.dorlarel.sticky

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import com.dorlarel.sticky.db.DBDao
import com.dorlarel.sticky.db.Sticky

/**
 * Receives the intent the service was bound with, so the widget id is known before the first load
 * in init.
 */
class StickyWidgetRemoteViewFactory internal constructor(
    private val context: Context,
    intent: Intent
) :
    RemoteViewsService.RemoteViewsFactory {

    /**
     * Falls back to INVALID_APPWIDGET_ID when the extra is absent, and the lookup is then made
     * with that value.
     */
    private val appWidgetID: Int =
        intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
    private var stickyList = arrayListOf<Sticky>()

    init {
        changeSticky()
    }

    /**
     * Builds a fresh Sticky each time and swaps in a new list rather than clearing the old one, so
     * the list always holds exactly one element afterwards.
     */
    private fun changeSticky() {
        val sticky = Sticky()

        sticky.dto = DBDao.findWidgetIdSticky(context, appWidgetID)

        stickyList = arrayListOf()
        stickyList.add(sticky)
    }

    /**
     * Nothing to set up; init has already loaded the data.
     */
    override fun onCreate() {

    }

    /**
     * Android calls this after the widget's collection data is marked as changed.
     */
    override fun onDataSetChanged() {
        changeSticky()
    }

    override fun onDestroy() {

    }

    /**
     * Always 1, since changeSticky leaves exactly one element.
     */
    override fun getCount(): Int {
        return stickyList.size
    }

    override fun getViewAt(position: Int): RemoteViews {
        // Reload so the widget always shows the latest stored sticky
        changeSticky()

        val view = RemoteViews(context.packageName, R.layout.sticky_widget_item)
        // Style flags combine by bitwise OR: NORMAL is 0, so bold plus italic gives 1 or 2, which
        // is 3, Typeface.BOLD_ITALIC.
        var style = Typeface.NORMAL

        // Always true after changeSticky; it only stops indexing into an empty list.
        if (stickyList.size > 0) {
            if (stickyList[position].isTextBold) {
                style = style or Typeface.BOLD
            }

            if (stickyList[position].isTextItalic) {
                style = style or Typeface.ITALIC
            }

            val span = SpannableString(stickyList[position].text)
            // The span covers the whole text; flag 0 uses the default span behaviour.
            span.setSpan(
                StyleSpan(style),
                0,
                stickyList[position].text.length,
                0
            )

            // Only the horizontal part of each of the nine alignments is used here; the top,
            // centre and bottom variants share a text view.
            when (stickyList[position].textAlign) {
                Sticky.TextAlign.START, Sticky.TextAlign.CENTER_START, Sticky.TextAlign.BOTTOM_START -> {
                    view.setViewVisibility(R.id.stickyWidgetItem_textView_start, View.VISIBLE)
                    view.setViewVisibility(R.id.stickyWidgetItem_textView_center, View.GONE)
                    view.setViewVisibility(R.id.stickyWidgetItem_textView_end, View.GONE)

                    view.setTextViewText(R.id.stickyWidgetItem_textView_start, span)
                    view.setTextColor(
                        R.id.stickyWidgetItem_textView_start,
                        stickyList[position].textColor.toInt()
                    )
                    // The stored size is applied in sp units.
                    view.setTextViewTextSize(
                        R.id.stickyWidgetItem_textView_start,
                        TypedValue.COMPLEX_UNIT_SP,
                        stickyList[position].textSize.toFloat()
                    )
                }
                Sticky.TextAlign.CENTER, Sticky.TextAlign.CENTER_CENTER, Sticky.TextAlign.BOTTOM_CENTER -> {
                    view.setViewVisibility(R.id.stickyWidgetItem_textView_start, View.GONE)
                    view.setViewVisibility(R.id.stickyWidgetItem_textView_center, View.VISIBLE)
                    view.setViewVisibility(R.id.stickyWidgetItem_textView_end, View.GONE)

                    view.setTextViewText(R.id.stickyWidgetItem_textView_center, span)
                    view.setTextColor(
                        R.id.stickyWidgetItem_textView_center,
                        stickyList[position].textColor.toInt()
                    )
                    view.setTextViewTextSize(
                        R.id.stickyWidgetItem_textView_center,
                        TypedValue.COMPLEX_UNIT_SP,
                        stickyList[position].textSize.toFloat()
                    )
                }
                Sticky.TextAlign.END, Sticky.TextAlign.CENTER_END, Sticky.TextAlign.BOTTOM_END -> {
                    view.setViewVisibility(R.id.stickyWidgetItem_textView_start, View.GONE)
                    view.setViewVisibility(R.id.stickyWidgetItem_textView_center, View.GONE)
                    view.setViewVisibility(R.id.stickyWidgetItem_textView_end, View.VISIBLE)

                    view.setTextViewText(R.id.stickyWidgetItem_textView_end, span)
                    view.setTextColor(
                        R.id.stickyWidgetItem_textView_end,
                        stickyList[position].textColor.toInt()
                    )
                    view.setTextViewTextSize(
                        R.id.stickyWidgetItem_textView_end,
                        TypedValue.COMPLEX_UNIT_SP,
                        stickyList[position].textSize.toFloat()
                    )
                }
                else -> {
                }
            }

        }

        // One empty intent is shared by all three views, so every tap sends the template
        // unchanged.
        val fillIntent = Intent()
        view.setOnClickFillInIntent(R.id.stickyWidgetItem_textView_start, fillIntent)
        view.setOnClickFillInIntent(R.id.stickyWidgetItem_textView_center, fillIntent)
        view.setOnClickFillInIntent(R.id.stickyWidgetItem_textView_end, fillIntent)

        return view
    }

    /**
     * Null makes the widget host use its default loading view.
     */
    override fun getLoadingView(): RemoteViews? {
        return null
    }

    /**
     * Every row uses the one sticky_widget_item layout.
     */
    override fun getViewTypeCount(): Int {
        return 1
    }

    /**
     * The position serves as the id, which hasStableIds declares stable.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun hasStableIds(): Boolean {
        return true
    }
}
