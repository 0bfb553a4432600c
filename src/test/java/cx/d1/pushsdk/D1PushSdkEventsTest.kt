/*
 * Tests the events D1PushSdk posts to a PushManagerServer: registration, push tokens, user links,
 * the offline retry batch, the categories stored at setup, and request logging. Each test sets the
 * SDK up against this instance's server and then inspects the JSON bodies the server kept.
 * received(count) blocks until that many requests have arrived or five seconds have passed, so
 * calling it is how the tests wait for the asynchronous posts.
 */
package cx.d1.pushsdk

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import com.google.gson.JsonObject
import cx.d1.pushsdk.exceptions.D1PushSdkInvalidDeviceIdException
import cx.d1.pushsdk.infra.D1PushSdk
import cx.d1.pushsdk.stubs.PushManagerServer
import okhttp3.internal.http2.Http2Reader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.logging.Handler
import java.util.logging.LogRecord

@RunWith(RobolectricTestRunner::class)
class D1PushSdkEventsTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own server, which stopServer
     * stops.
     */
    private val server = PushManagerServer().start()

    @After
    fun stopServer() = server.stop()

    // Events are posted concurrently, so they are told apart by type, not by arrival order.
    private fun event(type: String, count: Int): JsonObject =
        server.received(count).map { it.body.asJsonObject }.last { it["type"].asString == type }

    @Test
    fun setupStoresServedCategoriesAndAutoRegisters() {
        // Categories are set before setup, so setup's fetch finds version 3.
        server.setCategories(APP_ID, categoriesResponse(version = 3))
        setUpSdk(server, autoRegister = true)
        shadowOf(Looper.getMainLooper()).idle()
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Setup registers exactly one connectivity callback, and it shows only after the main
        // looper has run.
        assertEquals(1, shadowOf(connectivity).networkCallbacks.size)

        // Room reads are made off the main thread and polled, since the fetch and the save finish
        // asynchronously.
        waitUntil { offMainThread { D1PushSdk.getCategoriesFromDatabase() }?.version == 3L }
        val stored = offMainThread { D1PushSdk.getCategoriesFromDatabase() }!!
        // The category column holds the categories as JSON text, so the option label appears as
        // "label":"Good".
        assertTrue(stored.category!!.contains("\"label\":\"Good\""))

        val register = event("register", 2)
        assertEquals("device-less setup registers, then fetches a token", "pushtoken", event("pushtoken", 2)["type"].asString)
        assertEquals(APP_ID, register["appID"].asString)
        assertEquals(app.packageName, register["packageName"].asString)
        assertEquals("android", register["platform"].asString)
    }

    @Test
    fun registerDeviceKeepsTheFirstTrimmedIdAndPostsRegister() {
        setUpSdk(server)
        // The surrounding spaces are trimmed, and the second id is ignored once one is kept, so
        // both events carry device-1.
        D1PushSdk.registerDevice("  device-1 ")
        D1PushSdk.registerDevice("device-2")

        val events = server.received(2)
        assertEquals(listOf("device-1", "device-1"), events.map { it.body.asJsonObject["deviceID"].asString })
        assertEquals("register", events[0].body.asJsonObject["type"].asString)
        assertTrue(events[0].body.asJsonObject["event"].asJsonObject["notify"].asBoolean)
    }

    @Test(expected = D1PushSdkInvalidDeviceIdException::class)
    fun registerDeviceRejectsABlankId() {
        setUpSdk(server)
        // An id that is empty after trimming throws.
        D1PushSdk.registerDevice("   ")
    }

    @Test
    fun updateDeviceSendsNothingWithoutADeviceAndUpdateWithOne() {
        setUpSdk(server)
        // With no device yet, this posts nothing, so only register and update arrive; they are
        // compared as a set because their order is not fixed.
        D1PushSdk.updateDevice()
        D1PushSdk.registerDevice("device-1")
        D1PushSdk.updateDevice()

        val events = server.received(2)
        assertEquals(setOf("register", "update"), events.map { it.body.asJsonObject["type"].asString }.toSet())
    }

    @Test
    fun pushTokenEventsCarryTokenAndNotifyFlag() {
        setUpSdk(server)
        D1PushSdk.registerDevice("device-1")
        D1PushSdk.registerPushToken("token-1", userId = "user-1", userHash = "hash-1")
        val enabled = event("pushtoken", 2)["event"].asJsonObject
        D1PushSdk.disableNotification("user-1")
        // disableNotification's pushtoken event is the third request, with no token and notify
        // false.
        val disabled = server.received(3).last().body.asJsonObject

        assertEquals("token-1", enabled["token"].asString)
        assertEquals("user-1", enabled["userID"].asString)
        assertTrue(enabled["notify"].asBoolean)
        assertEquals("pushtoken", disabled["type"].asString)
        assertFalse(disabled["event"].asJsonObject.has("token"))
        assertFalse(disabled["event"].asJsonObject["notify"].asBoolean)
    }

    @Test
    fun fetchTokenPostsTheIssuedTokenAndGetTokenAnswersFromItsCache() {
        setUpSdk(server)
        D1PushSdk.registerDevice("device-1")
        val tokens = mutableListOf<String>()
        // Offline, Firebase's token task fails: nothing is sent and the app does not crash.
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val online = connectivity.activeNetworkInfo
        // Removing the active network makes Firebase's token task fail.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        D1PushSdk.fetchToken { tokens.add(it) }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(tokens.isEmpty())
        shadowOf(connectivity).setActiveNetworkInfo(online)
        D1PushSdk.fetchToken { tokens.add(it) }
        shadowOf(Looper.getMainLooper()).idle()
        // getToken answers from the cached token, so tokens ends up holding the same token twice.
        D1PushSdk.getToken { tokens.add(it) }

        assertEquals(tokens[0], event("pushtoken", 2)["event"].asJsonObject["token"].asString)
        assertEquals(listOf(tokens[0], tokens[0]), tokens)
        // Waiting 500 ms still yields only register and one pushtoken, so neither the failed fetch
        // nor getToken posted anything.
        assertEquals(2, server.received(3, timeoutMillis = 500).size)
    }

    @Test
    fun userLinkEventsCarryTheirTypesAndOverrideFlag() {
        setUpSdk(server)
        D1PushSdk.registerDevice("device-1")
        // Waiting after each call makes the four events arrive in call order, which the list
        // comparison below relies on.
        server.received(1)
        D1PushSdk.linkUser("user-1", data = mapOf("plan" to "gold"))
        server.received(2)
        D1PushSdk.unlinkUser("user-1")
        server.received(3)
        D1PushSdk.cleanLinksUser("user-1")

        // drop(1) skips the register event.
        val events = server.received(4).drop(1).map { it.body.asJsonObject }
        assertEquals(listOf("useradd", "userdel", "userclean"), events.map { it["type"].asString })
        assertEquals("gold", events[0]["event"].asJsonObject["metadata"].asJsonObject["plan"].asString)
        // Only useradd sets userIdOverride to true.
        assertEquals(listOf(true, false, false), events.map { it["event"].asJsonObject["userIdOverride"].asBoolean })
    }

    @Test
    fun failedEventIsStoredAndSentInTheNextSetupBatch() {
        setUpSdk(server)
        D1PushSdk.registerDevice("device-1")
        server.received(1)
        // hasInternet false makes NetworkClient.post skip the request and report the event as
        // offline.
        D1PushSdk.hasInternet = false
        D1PushSdk.linkUser("offline-user")
        // null lets the next post try the network, and it fails because the server is stopped.
        D1PushSdk.hasInternet = null
        server.stop()
        D1PushSdk.unlinkUser("offline-user")

        val restarted = PushManagerServer().start()
        try {
            // Both failed events are waited for in the Room event table before setup runs again.
            waitUntil { offMainThread { database().eventDao().getEvents().size } == 2 }
            setUpSdk(restarted)
            // Setup sends the stored events together as one JSON array to /events.
            val batch = restarted.received(1).single { it.path == "/events" }.body.asJsonArray
            assertEquals(setOf("useradd", "userdel"), batch.map { it.asJsonObject["type"].asString }.toSet())
            // The stored events are deleted once the batch was sent.
            waitUntil { offMainThread { database().eventDao().getEvents().size } == 0 }
        } finally {
            restarted.stop()
        }
    }

    @Test
    fun requestsAreLoggedWhenLogIsEnabled() {
        val lines = mutableListOf<String>()
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { lines.add(record.message) }
            override fun flush() = Unit
            override fun close() = Unit
        }
        // The test expects LoggingInterceptor's lines on OkHttp's Http2Reader java.util.logging
        // logger, so a handler there collects them.
        Http2Reader.logger.addHandler(handler)
        try {
            setUpSdk(server, logEnabled = true)
            D1PushSdk.registerDevice("device-1")
            server.received(1)
            waitUntil { lines.any { it.startsWith("Received response") } }
            assertTrue(lines.any { it.startsWith("Sending request") && it.contains("/event") })
        } finally {
            // Removing the handler stops later tests from writing into this list.
            Http2Reader.logger.removeHandler(handler)
        }
    }
}
