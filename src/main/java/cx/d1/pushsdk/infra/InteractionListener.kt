/*
 * Callback taking a nullable event name and message, returning Boolean.
 */
package cx.d1.pushsdk.infra

import com.google.firebase.messaging.RemoteMessage

interface InteractionListener {
    fun onInteraction(event: String?, message: RemoteMessage?): Boolean
}
