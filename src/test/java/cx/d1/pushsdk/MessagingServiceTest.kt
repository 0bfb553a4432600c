/*
 * Tests how D1PushSdkFirebaseMessagingService turns pushes into notifications and how the
 * notification's intents are reported. Before each test the SDK is set up with a registered
 * device, and the category table is reset to a single version 1 row. Pushes therefore find the
 * "feedback" category in the database and not on the server. receive builds the intent that a push
 * arrives with, runs it off the main thread and returns every notification posted so far.
 * PendingIntents reach the receiver only once the main looper is idled.
 */
package cx.d1.pushsdk

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import cx.d1.pushsdk.helper.fromModelToString
import cx.d1.pushsdk.infra.D1PushSdk
import cx.d1.pushsdk.infra.D1PushSdkFirebaseMessagingService
import cx.d1.pushsdk.infra.InteractionListener
import cx.d1.pushsdk.local.entity.Category
import cx.d1.pushsdk.stubs.PushManagerServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class MessagingServiceTest {

    private val server = PushManagerServer().start()
    /**
     * Robolectric creates the service through its lifecycle once per test instance.
     */
    private val service = Robolectric.buildService(D1PushSdkFirebaseMessagingService::class.java).create().get()
    private val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Before
    fun setUp() {
        // D1PushSdk is an object: listeners of an earlier test would still be set.
        D1PushSdk.interactionListener = null
        D1PushSdk.sdkListener = null
        setUpSdk(server)
        D1PushSdk.registerDevice("device-1")
        // Waiting for register here makes the server's request counts in each test start at one.
        server.received(1)
        val stored = categoriesResponse(version = 1)
        offMainThread {
            // remove before save leaves exactly one stored row.
            database().categoryDao().remove()
            database().categoryDao().save(Category(version = 1, category = stored.categories.fromModelToString()))
        }
    }

    @After
    fun stopServer() = server.stop()

    private fun receive(vararg data: Pair<String, String>): List<Notification> {
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(
            Bundle().apply {
                putString("gcm.n.e", "1")
                putString("gcm.notification.title", "Hello")
                putString("gcm.notification.body", "World")
                // The caller's pairs are added after the defaults, so they can replace the title
                // or the body.
                data.forEach { (key, value) -> putString(key, value) }
            },
        )
        offMainThread { service.handleIntent(intent) }
        // The list holds every notification shown in this test, which is why a test cancels all
        // before receiving again.
        return shadowOf(notificationManager).allNotifications
    }

    @Test
    fun d1PushShowsTitleBodyAndTheStoredCategoryActions() {
        val notification = receive("_d1_mid" to "m-1", "category" to "feedback").single()

        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("World", notification.extras.getString(Notification.EXTRA_TEXT))
        // The stored options become buttons in their order, titled by their labels.
        assertEquals(listOf("Good", "Later"), notification.actions.map { it.title.toString() })
        // A push without an image gets no style template.
        assertNull(notification.extras.getString(Notification.EXTRA_TEMPLATE))
    }

    @Test
    fun imageIsShownAsBigPictureAndAFailedOneIsLeftOut() {
        // Serves an 8x8 PNG at /ok.png. /missing.png has no context, so HttpServer answers 404,
        // the download fails, and the notification is still shown without a picture.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        val images = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        images.createContext("/ok.png") { it.sendResponseHeaders(200, png.size().toLong()); it.responseBody.use { body -> png.writeTo(body) } }
        images.start()
        try {
            val base = "http://127.0.0.1:${images.address.port}"
            val withImage = receive("_d1_mid" to "m-1", "gcm.notification.image" to "$base/ok.png").single()
            notificationManager.cancelAll()
            val failed = receive("_d1_mid" to "m-2", "gcm.notification.image" to "$base/missing.png").single()

            val template = Notification.EXTRA_TEMPLATE
            assertEquals(Notification.BigPictureStyle::class.java.name, withImage.extras.getString(template))
            assertNull(failed.extras.getString(template))
        } finally {
            images.stop(0)
        }
    }

    @Test
    fun messageWithoutD1IdIsNotShownByTheSdk() {
        // Without "_d1_mid" the SDK shows nothing of its own, so no notification carries the
        // category's action buttons.
        assertTrue(receive("category" to "feedback").none { it.actions != null })
    }

    @Test
    fun newTokenFromFirebaseIsRegistered() {
        service.onNewToken("new-token")

        // The new token arrives in the second request, after register.
        assertEquals("new-token", server.received(2).last().body.asJsonObject["event"].asJsonObject["token"].asString)
    }

    @Test
    fun higherVersionInAPushRefreshesTheStoredCategories() {
        server.setCategories(APP_ID, categoriesResponse(version = 2))
        // "_d1_ver" 2 is above the stored version 1, so the categories are fetched again and
        // saved.
        receive("_d1_mid" to "m-1", "_d1_ver" to "2")

        waitUntil { offMainThread { D1PushSdk.getCategoriesFromDatabase() }?.version == 2L }
    }

    @Test
    fun notificationIntentsSendNotifyEventsAndReachTheListener() {
        val heard = mutableListOf<Pair<String?, RemoteMessage?>>()
        D1PushSdk.setOnInteraction(object : InteractionListener {
            override fun onInteraction(event: String?, message: RemoteMessage?) = heard.add(event to message)
        })
        val notification = receive("_d1_mid" to "m-7", "category" to "feedback").single()

        // The delete intent reports remove, and the second button, Later, has behavior dismiss and
        // reports dismiss.
        notification.deleteIntent.send()
        notification.actions[1].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()

        // drop(1) skips register, and the statuses are compared as a set because the posts run
        // concurrently.
        val notifies = server.received(3).drop(1).map { it.body.asJsonObject["event"].asJsonObject }
        assertEquals(setOf("remove", "dismiss"), notifies.map { it["messageStatus"].asString }.toSet())
        assertTrue(notifies.all { it["messageID"].asString == "m-7" })
        // The listener hears the events in send order, since both broadcasts are delivered in turn
        // on the main looper.
        assertEquals(listOf("remove", "dismiss"), heard.map { it.first })
        assertEquals("m-7", D1PushSdk.getD1MessageId(heard.first().second!!))
    }

    @Test
    fun unhandledTapOpensTheLaunchActivityAndAHandledOneDoesNot() {
        // Registering a launcher activity lets getLaunchIntentForPackage find one to start.
        val launcher = ComponentName(app, Activity::class.java)
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
        val notification = receive("_d1_mid" to "m-8").single()

        notification.contentIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(launcher, shadowOf(app).nextStartedActivity.component)
        assertEquals("tap", server.received(2).last().body.asJsonObject["event"].asJsonObject["messageStatus"].asString)

        // An SDK listener that returns true claims the tap, so nothing is started.
        D1PushSdk.setOnSdkIntegration(object : InteractionListener {
            override fun onInteraction(event: String?, message: RemoteMessage?) = true
        })
        notification.contentIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
