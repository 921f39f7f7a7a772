package com.dorlarel.sticky

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RemoteViews

import com.dorlarel.sticky.db.DBDao
import com.dorlarel.sticky.db.Sticky

/**
 * The sticky widget: paints the paper of the stored sticky, lists its text through
 * StickyWidgetService, and opens EditActivity for the widget when tapped.
 */
class StickyWidgetProvider : AppWidgetProvider() {

    /**
     * The system may pass several widget ids, and each is painted from its own row.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, createRemoteViews(context, appWidgetId))
        }
    }

    companion object {
        /** Called by the editor after saving: repaints the widget and reloads its factory. */
        fun updateWidget(context: Context, appWidgetId: Int) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            appWidgetManager.updateAppWidget(appWidgetId, createRemoteViews(context, appWidgetId))
            // updateAppWidget alone does not reload collection items. This call makes the list's
            // factory re-read the text.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.stickyWidget_ListView)
        }

        private fun createRemoteViews(context: Context, appWidgetId: Int): RemoteViews {
            // A widget with no stored row gets a default sticky, so a new widget paints without a
            // save.
            val sticky = Sticky()
            sticky.dto = DBDao.findWidgetIdSticky(context, appWidgetId)

            val views = RemoteViews(context.packageName, R.layout.sticky_widget)

            val serviceIntent = Intent(context, StickyWidgetService::class.java)
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // Data unique to the widget id, so that each widget is served by its own factory.
            serviceIntent.data = Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME))
            views.setRemoteAdapter(R.id.stickyWidget_ListView, serviceIntent)

            // These are called on the ImageView by name. The alpha is the stored 0..255 value.
            views.setInt(R.id.stickyWidget_ImageView_paper, "setColorFilter", sticky.paperColorRGB)
            views.setInt(R.id.stickyWidget_ImageView_paper, "setImageAlpha", sticky.paperColorAlpha)
            views.setViewVisibility(
                R.id.stickyWidget_ImageView_shadow,
                if (sticky.isPaperShadow) View.VISIBLE else View.INVISIBLE
            )

            val editIntent = Intent(context, EditActivity::class.java)
            editIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // This is started from a widget, outside any activity task, so a new task is required.
            editIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // Mutable, so the factory's fill-in intents merge into the template.
            val pendingIntent = PendingIntent.getActivity(
                context,
                appWidgetId,
                editIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
            views.setPendingIntentTemplate(R.id.stickyWidget_ListView, pendingIntent)
            // The widget itself opens the editor too, so an empty note can be opened.
            views.setOnClickPendingIntent(R.id.stickyWidget_frameLayout, pendingIntent)
            return views
        }
    }
}
