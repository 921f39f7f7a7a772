package com.dorlarel.sticky

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import androidx.recyclerview.widget.RecyclerView
import com.dorlarel.sticky.db.DBOpenHelper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

/** Robolectric gives each test a new data folder, so the process-wide helper must start anew. */
fun resetDatabase() {
    // The field name must match DBOpenHelper's static field, or reflection fails. The old helper
    // is closed before it is dropped; the ?. covers a test that never opened one.
    ReflectionHelpers.getStaticField<DBOpenHelper?>(DBOpenHelper::class.java, "sSingleton")?.close()
    ReflectionHelpers.setStaticField(DBOpenHelper::class.java, "sSingleton", null)
}

fun idle() {
    // Runs everything queued on the main looper, so work posted by clicks or updates is done
    // before a test asserts.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Puts a widget of the app on the home screen, as the launcher does, and returns its id. */
fun addWidget(): Int {
    val appWidgetManager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())
    return shadowOf(appWidgetManager).createWidget(StickyWidgetProvider::class.java, R.layout.sticky_widget)
}

/** Starts the editor as the widget's tap does. */
fun startEditor(widgetId: Int): ActivityController<EditActivity> {
    val intent = Intent(RuntimeEnvironment.getApplication(), EditActivity::class.java)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
    val controller = Robolectric.buildActivity(EditActivity::class.java, intent).setup()
    idle()
    return controller
}

fun EditActivity.click(id: Int) {
    findViewById<View>(id).performClick()
    idle()
}

/** The item view at an adapter position, after laying the list out. */
fun RecyclerView.itemAt(position: Int): View {
    idle()
    // Nothing lays the list out in a test, so no view holders exist until it is measured. A fixed
    // 2000x2000 px binds only the items that fit; a position beyond that is still null and the !!
    // throws.
    if (findViewHolderForAdapterPosition(position) == null) {
        measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 2000, 2000)
    }
    return findViewHolderForAdapterPosition(position)!!.itemView
}

/**
 * The factory a launcher gets for the widget's collection: it reads the intent of the widget's
 * remote adapter and binds StickyWidgetService with it.
 */
fun widgetFactory(widgetId: Int): RemoteViewsService.RemoteViewsFactory {
    val appWidgetManager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())
    // These private field names belong to Robolectric and the framework. If either renames one,
    // the lookup fails.
    val widgetInfo = ReflectionHelpers.getField<Map<Int, Any>>(shadowOf(appWidgetManager), "widgetInfos")[widgetId]
    val views = ReflectionHelpers.getField<RemoteViews>(widgetInfo, "lastRemoteViews")
    val action = ReflectionHelpers.getField<List<Any>>(views, "mActions")
        .first { it.javaClass.simpleName == "SetRemoteViewsAdapterIntent" }
    val intent = ReflectionHelpers.getField<Intent>(action, "mIntent")
    // create() runs the service's onCreate before the factory is asked for.
    return Robolectric.buildService(StickyWidgetService::class.java, intent).create().get().onGetViewFactory(intent)
}

/** The row the factory gives, as the launcher shows it. */
fun RemoteViewsService.RemoteViewsFactory.row(): View {
    val context = RuntimeEnvironment.getApplication()
    // apply inflates the RemoteViews into real views. The FrameLayout is only the parent used for
    // layout params.
    return getViewAt(0).apply(context, FrameLayout(context))
}
