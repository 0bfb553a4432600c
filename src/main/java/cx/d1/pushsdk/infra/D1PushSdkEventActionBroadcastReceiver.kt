/*
 * Handles every notification interaction. It reads the RemoteMessage and event name from extras
 * whose keys are prefixed with the package name, reports the event through send, and offers it to
 * the app's listener and then to the SDK's listener. An unclaimed tap opens the app.
 */
package cx.d1.pushsdk.infra

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import cx.d1.pushsdk.helper.send

/**
 * Receives the taps, dismissals and action buttons of the notifications that
 * D1PushSdkFirebaseMessagingService shows, reports them and hands them to the app's listeners.
 */
class D1PushSdkEventActionBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val message: RemoteMessage? = intent.getParcelableExtra(context.packageName + ".REMOTE_MESSAGE")
        val event = intent.getStringExtra(context.packageName + ".EVENT")

        message?.send(event)

        // Both listeners are always called, and a missing listener counts as not handled; either
        // one returning true stops the launch below.
        val handledByApp = D1PushSdk.interactionListener?.onInteraction(event, message) == true
        val handledBySdk = D1PushSdk.sdkListener?.onInteraction(event, message) == true

        // The notification's tap intent comes here instead of opening the app, so an unhandled
        // tap opens the launch activity with what the notification carried.
        if (event == D1PushSdkEventTypeEnum.TAP.description && !handledByApp && !handledBySdk) {
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                it.putExtras(intent)
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(it)
            }
        }
    }
}
