/*
 * Shared helpers for the Robolectric tests. setUpSdk points D1PushSdk at a given PushManagerServer
 * with fixed credentials, and database reaches the SDK's Room database. offMainThread and
 * waitUntil handle threads and polling, and categoriesResponse builds a one-category answer whose
 * version the test chooses.
 */
package cx.d1.pushsdk

import android.app.Application
import cx.d1.pushsdk.data.model.D1PushSdkCategories
import cx.d1.pushsdk.data.model.D1PushSdkCategoriesResponse
import cx.d1.pushsdk.data.model.D1PushSdkOptions
import cx.d1.pushsdk.infra.D1PushSdk
import cx.d1.pushsdk.infra.D1PushSdkConfig
import cx.d1.pushsdk.local.database.D1PushSdkDatabase
import cx.d1.pushsdk.stubs.PushManagerServer
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Executors

const val APP_ID = "app-1"

val app: Application
    get() = RuntimeEnvironment.getApplication()

fun setUpSdk(server: PushManagerServer, autoRegister: Boolean = false, logEnabled: Boolean = false) =
    D1PushSdk.setup(
        app,
        D1PushSdkConfig(
            token = "secret",
            appId = APP_ID,
            logEnabled = logEnabled,
            autoRegister = autoRegister,
            baseUrl = server.baseUrl,
        ),
    )

/** The Room database that D1PushSdk keeps; use it off the main thread. */
fun database(): D1PushSdkDatabase {
    // The getter is not public, so it is called by reflection; renaming it breaks every test that
    // calls database().
    val getDatabase = D1PushSdk::class.java.getDeclaredMethod("getD1PushSdkDatabase")
    getDatabase.isAccessible = true
    return getDatabase.invoke(D1PushSdk) as D1PushSdkDatabase
}

/** Runs block on a worker thread, as Room and the messaging service need. */
fun <T> offMainThread(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

fun waitUntil(condition: () -> Boolean) {
    // Polls every 20 ms for up to 5 s, then checks once more, so a condition that turned true at
    // the deadline still passes.
    val end = System.currentTimeMillis() + 5000
    while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
    assertTrue("condition not met in time", condition())
}

/**
 * The hash follows the version, so version 2 gives "hash-2", and the Later option has behavior
 * dismiss.
 */
fun categoriesResponse(version: Long) = D1PushSdkCategoriesResponse(
    version = version,
    hash = "hash-$version",
    categories = listOf(
        D1PushSdkCategories(
            id = "feedback",
            options = listOf(
                D1PushSdkOptions(id = "good", label = "Good", behavior = "action"),
                D1PushSdkOptions(id = "later", label = "Later", behavior = "dismiss"),
            ),
        ),
    ),
)
