package com.dorlarel.sticky

import android.content.Intent
import android.widget.RemoteViewsService

/**
 * Serves each widget's collection with its own StickyWidgetRemoteViewFactory.
 */
class StickyWidgetService : RemoteViewsService() {
    /**
     * The intent carries EXTRA_APPWIDGET_ID, and each call gets a fresh factory for that widget.
     */
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return StickyWidgetRemoteViewFactory(applicationContext, intent)
    }
}
