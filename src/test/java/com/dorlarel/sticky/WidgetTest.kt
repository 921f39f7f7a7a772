/*
 * Drives the home-screen widget end to end under Robolectric. A widget is added through the shadow
 * AppWidgetManager and a sticky is saved through DBDao. The provider's onUpdate then pushes
 * RemoteViews, whose collection row is built through widgetFactory and row(). setUp resets the
 * database first because the helper is a static singleton that would otherwise outlive the
 * per-test data folder. One test checks how a saved sticky's style, colour, size and paper appear.
 * The other follows a tap from the widget into EditActivity and back into the factory's row.
 */
package com.dorlarel.sticky

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.dorlarel.sticky.db.DBDao
import com.dorlarel.sticky.db.Sticky
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val appWidgetManager = AppWidgetManager.getInstance(context)

    @Before
    fun setUp() {
        resetDatabase()
    }

    @Test
    fun widgetShowsItsStickyTextAndPaper() {
        val widgetId = addWidget()
        // Every styling field gets a non-default value so the row and paper assertions below can
        // tell each one apart. CENTER_CENTER should show the text only in the center TextView.
        val sticky = Sticky()
        sticky.widgetId = widgetId.toLong()
        sticky.text = "Call Bob"
        sticky.isTextBold = true
        sticky.textAlign = Sticky.TextAlign.CENTER_CENTER
        sticky.textColor = Sticky.TextColor.RED_4.color.toLong()
        sticky.textSize = 22
        sticky.paperColor = Sticky.PaperColorType.PAPER_24.color.toLong()
        sticky.paperColorAlpha = 0x80
        sticky.isPaperShadow = false
        DBDao.saveSticky(context, sticky.dto)
        // Calling onUpdate directly makes the provider build the widget's RemoteViews from the
        // saved sticky. widgetFactory then reads those views through reflection.
        StickyWidgetProvider().onUpdate(context, appWidgetManager, intArrayOf(widgetId))

        val row = widgetFactory(widgetId).row()
        val center = row.findViewById<TextView>(R.id.stickyWidgetItem_textView_center)
        assertEquals(View.VISIBLE, center.visibility)
        assertEquals(View.GONE, row.findViewById<View>(R.id.stickyWidgetItem_textView_start).visibility)
        assertEquals("Call Bob", center.text.toString())
        // Bold arrives as a StyleSpan over all 8 characters of the text, not as a TextView
        // typeface, so the check reads the span from the Spanned text.
        assertEquals(Typeface.BOLD, (center.text as Spanned).getSpans(0, 8, StyleSpan::class.java)[0].style)
        assertEquals(Sticky.TextColor.RED_4.color, center.currentTextColor)
        // Size is stored in sp but textSize is in pixels, so 22 sp is converted with the test
        // display metrics and compared within 0.01.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22f, context.resources.displayMetrics), center.textSize, 0.01f)

        val widget = shadowOf(appWidgetManager).getViewFor(widgetId)
        val paper = widget.findViewById<ImageView>(R.id.stickyWidget_ImageView_paper)
        // The paper colour is applied as a colour filter on the paper image, and its alpha as
        // imageAlpha; each is checked separately.
        assertEquals(Sticky.PaperColorType.PAPER_24.color, (paper.colorFilter as PorterDuffColorFilter).color)
        assertEquals(0x80, paper.imageAlpha)
        // With isPaperShadow false, the shadow view is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, widget.findViewById<View>(R.id.stickyWidget_ImageView_shadow).visibility)
    }

    @Test
    fun widgetOpensTheEditorForItsIdAndShowsTheSavedText() {
        val widgetId = addWidget()
        // The factory is made before the edit, so the later onDataSetChanged call shows that it
        // reloads the text instead of keeping what it first read.
        val factory = widgetFactory(widgetId)
        shadowOf(appWidgetManager).getViewFor(widgetId).findViewById<View>(R.id.stickyWidget_frameLayout).performClick()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(ComponentName(context, EditActivity::class.java), intent.component)
        // -1 is only the fallback for a missing extra, so a match proves the tap's intent carries
        // this widget's id.
        assertEquals(widgetId, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))

        val activity = Robolectric.buildActivity(EditActivity::class.java, intent).setup().get()
        activity.findViewById<EditText>(R.id.editActivity_EditText_text).setText("Hello")
        // click idles the main looper, so work the OK handler posts has run before the factory is
        // refreshed.
        activity.click(R.id.editActivity_Button_OK)

        factory.onDataSetChanged()
        // With no alignment set, the text lands in the start view, unlike the first test's center
        // view.
        assertEquals("Hello", factory.row().findViewById<TextView>(R.id.stickyWidgetItem_textView_start).text.toString())
    }
}
