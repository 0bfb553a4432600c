/*
 * Checks the order in which checkRequirements reports problems. Without the Play services package
 * it answers GOOGLE_PLAY_SERVICES_UNAVAILABLE. With the package but before setup it answers
 * SETUP_REQUIRED, and after setup it answers SUCCESS.
 */
package cx.d1.pushsdk

import android.content.pm.PackageInfo
import cx.d1.pushsdk.helper.RequirementResult
import cx.d1.pushsdk.infra.D1PushSdk
import cx.d1.pushsdk.stubs.PushManagerServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Alone in its class: D1PushSdk stays set up for the rest of a test JVM.
@RunWith(RobolectricTestRunner::class)
class RequirementsTest {

    @Test
    fun checkRequirementsAsksPlayServicesFirstThenSetup() {
        assertEquals(RequirementResult.GOOGLE_PLAY_SERVICES_UNAVAILABLE, D1PushSdk.checkRequirements(app))

        // Adding a package with that name to the shadow package manager is enough to move the
        // answer on.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        assertEquals(RequirementResult.SETUP_REQUIRED, D1PushSdk.checkRequirements(app))

        val server = PushManagerServer().start()
        setUpSdk(server)
        assertEquals(RequirementResult.SUCCESS, D1PushSdk.checkRequirements(app))
        server.stop()
    }
}
