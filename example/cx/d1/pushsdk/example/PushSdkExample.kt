/*
 * Runs the SDK end to end inside Robolectric against a local PushManagerServer. The server is
 * given two categories for "example-app", and the SDK is set up with auto-registration at the
 * server's baseUrl. The example then links a user, hands a push intent to the SDK's messaging
 * service, taps the notification's first action button and prints every request the server kept.
 * Work the SDK posts to the main thread, such as delivering the tap's broadcast, runs only when
 * the main looper is idled, which is why each step that needs it is followed by idle().
 */
package cx.d1.pushsdk.example

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import cx.d1.pushsdk.data.model.D1PushSdkCategories
import cx.d1.pushsdk.data.model.D1PushSdkCategoriesResponse
import cx.d1.pushsdk.data.model.D1PushSdkOptions
import cx.d1.pushsdk.infra.D1PushSdk
import cx.d1.pushsdk.infra.D1PushSdkConfig
import cx.d1.pushsdk.infra.D1PushSdkFirebaseMessagingService
import cx.d1.pushsdk.infra.InteractionListener
import cx.d1.pushsdk.stubs.PushManagerServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executors

/**
 * The example app: Robolectric hosts it, and the push manager stand-in in stubs/ plays the server.
 * Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner::class)
class PushSdkExample {

    @Test
    fun run() {
        // The server listens on a free localhost port, and only baseUrl tells the SDK where that
        // is.
        val server = PushManagerServer().start()
        // Categories are keyed by app id and must match config.appId, or the server answers the
        // SDK's category request with 404.
        server.setCategories(
            "example-app",
            D1PushSdkCategoriesResponse(
                version = 1,
                hash = "example",
                categories = listOf(
                    D1PushSdkCategories(
                        id = "feedback",
                        options = listOf(
                            D1PushSdkOptions(id = "good", label = "Good", behavior = "action"),
                            D1PushSdkOptions(id = "bad", label = "Bad", behavior = "action"),
                        ),
                    ),
                    D1PushSdkCategories(
                        id = "promotion",
                        options = listOf(D1PushSdkOptions(id = "see", label = "See it", behavior = "link")),
                    ),
                ),
            ),
        )
        val app = RuntimeEnvironment.getApplication()
        val mainLooper = shadowOf(Looper.getMainLooper())

        D1PushSdk.setup(
            app,
            D1PushSdkConfig(
                token = "example-token",
                appId = "example-app",
                logEnabled = true,
                autoRegister = true,
                baseUrl = server.baseUrl,
            ),
        )
        mainLooper.idle()
        D1PushSdk.setOnInteraction(object : InteractionListener {
            override fun onInteraction(event: String?, message: RemoteMessage?): Boolean {
                // getD1MessageId gives the push's "_d1_mid" value, so this prints message-1.
                println("App heard: $event on message ${message?.let { D1PushSdk.getD1MessageId(it) }}")
                // Returning false leaves the event unclaimed, but only a tap would then open the
                // launch activity.
                return false
            }
        })
        D1PushSdk.linkUser("user-42", data = mapOf("plan" to "gold"))
        // Blocks until three requests arrived: register and pushtoken from autoRegister, then
        // useradd.
        server.received(3)

        // Android hands the push to the SDK's messaging service; Room wants it off the main thread.
        val service = Robolectric.buildService(D1PushSdkFirebaseMessagingService::class.java).create().get()
        // "category" picks the stored "feedback" category, whose options Good and Bad become the
        // action buttons.
        val push = Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(Bundle().apply {
            putString("_d1_mid", "message-1")
            putString("category", "feedback")
            putString("gcm.n.e", "1")
            putString("gcm.notification.title", "How was your order?")
            putString("gcm.notification.body", "Tell us")
        })
        // get() blocks until handleIntent returns, so the notification is posted before it is
        // read.
        Executors.newSingleThreadExecutor().submit { service.handleIntent(push) }.get()

        val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() throws if the SDK posted no notification or more than one.
        val notification = shadowOf(notificationManager).allNotifications.single()
        println("Notification: ${notification.actions.joinToString { it.title }}")
        // Sends the "Good" button's intent to D1PushSdkEventActionBroadcastReceiver; the broadcast
        // is only delivered by the idle() below.
        notification.actions.first().actionIntent.send()
        mainLooper.idle()

        println("The push manager stand-in received:")
        // The fourth request is the notify event reporting the action.
        server.received(4).forEach { println("${it.path} ${it.body}") }
        server.stop()
    }
}
