package com.dorlarel.sticky.stubs

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowActivity
import org.robolectric.util.ReflectionHelpers

/**
 * Stand-in for the part of Android's activity manager behind Activity.createPendingResult, which
 * Robolectric leaves unimplemented (it returns null). The PendingIntent returned here is a broadcast
 * to a one-shot receiver; its send(code) reaches the activity's
 * onActivityResult(requestCode, code, data), as on a phone. Used by the tests and the run command
 * (robolectric.properties); the app itself does not use it.
 */
@Implements(Activity::class)
class ShadowPendingResultActivity : ShadowActivity() {
    @RealObject
    private lateinit var activity: Activity

    @Implementation
    protected fun createPendingResult(requestCode: Int, data: Intent, flags: Int): PendingIntent {
        val action = "com.dorlarel.sticky.stubs.PENDING_RESULT_" + nextId++
        val context = activity.applicationContext
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                context.unregisterReceiver(this)
                // Passes the data given at creation and ignores any intent given to send(),
                // whereas Android's result PendingIntent can fill that intent in.
                ReflectionHelpers.callInstanceMethod<Any>(
                    activity, "onActivityResult",
                    ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, requestCode),
                    ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, resultCode),
                    ReflectionHelpers.ClassParameter.from(Intent::class.java, data)
                )
            }
        }, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
        return PendingIntent.getBroadcast(
            context, requestCode, Intent(action).setPackage(context.packageName),
            flags or PendingIntent.FLAG_IMMUTABLE
        )
    }

    companion object {
        private var nextId = 0
    }
}
