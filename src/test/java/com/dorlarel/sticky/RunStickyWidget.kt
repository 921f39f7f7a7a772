package com.dorlarel.sticky

import android.appwidget.AppWidgetManager
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's run command, not part of the test run (its name matches no test pattern):
 * Robolectric is the phone, and this does the launcher's part. It adds a widget of the app, taps
 * it, types -Dtext into the editor it opens, presses OK and prints what the widget then shows.
 */
@RunWith(RobolectricTestRunner::class)
class RunStickyWidget {
    @Test
    fun run() {
        val application = RuntimeEnvironment.getApplication()
        val widgetId = addWidget()
        val widget = shadowOf(AppWidgetManager.getInstance(application)).getViewFor(widgetId)
        widget.findViewById<View>(R.id.stickyWidget_frameLayout).performClick()
        // The click only records the intent in Robolectric; nothing starts, so the editor is built
        // from that intent below.
        val intent = shadowOf(application).nextStartedActivity
        println("Widget $widgetId tapped: opens ${intent.component?.className}")

        val activity = Robolectric.buildActivity(EditActivity::class.java, intent).setup().get()
        // Set with -Dtext on the test JVM; "Hello" when the property is absent.
        activity.findViewById<EditText>(R.id.editActivity_EditText_text).setText(System.getProperty("text", "Hello"))
        activity.findViewById<View>(R.id.editActivity_Button_OK).performClick()
        // Runs what pressing OK posted to the main looper, so the save and the widget update
        // finish before the row is read.
        idle()

        // The text is drawn in the first row of the widget's collection, not in the widget's own
        // views.
        val row = widgetFactory(widgetId).row()
        for ((name, id) in listOf("start" to R.id.stickyWidgetItem_textView_start,
                "center" to R.id.stickyWidgetItem_textView_center, "end" to R.id.stickyWidgetItem_textView_end)) {
            val textView = row.findViewById<TextView>(id)
            // The alignment decides which of the three text views is visible; the hidden ones are
            // skipped.
            if (textView.visibility == View.VISIBLE) {
                println("Widget $widgetId shows \"${textView.text}\" ($name), colour #%08X, size %.0fpx"
                    .format(textView.currentTextColor, textView.textSize))
            }
        }
        // Read again after OK rather than reusing the view taken before the tap.
        val paper = shadowOf(AppWidgetManager.getInstance(application)).getViewFor(widgetId)
            .findViewById<ImageView>(R.id.stickyWidget_ImageView_paper)
        // The mask keeps only RGB, because the alpha is printed separately from imageAlpha.
        println("Widget $widgetId paper: colour #%06X, alpha %d"
            .format((paper.colorFilter as PorterDuffColorFilter).color and 0xFFFFFF, paper.imageAlpha))
    }
}
