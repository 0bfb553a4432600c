/*
 * Lets tests get a FirebaseMessaging and a token without a configured FirebaseApp, which the real
 * class needs.
 */
package cx.d1.pushsdk.stubs

import android.net.ConnectivityManager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.datatransport.TransportFactory
import com.google.firebase.FirebaseApp
import com.google.firebase.events.Subscriber
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal
import com.google.firebase.inject.Provider
import com.google.firebase.messaging.FirebaseMessaging
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executor

/**
 * Stand-in for Firebase's token service, which can't be reached here: getToken answers with the
 * token issued for this install, a random value made once and kept in the app's preferences, as
 * FCM registration would, and fails while the device has no connected network.
 */
@Implements(FirebaseMessaging::class)
class ShadowFirebaseMessaging {

    // Firebase's own constructor needs a configured FirebaseApp: the stand-in skips it.
    @Implementation
    fun __constructor__(
        app: FirebaseApp?,
        iid: FirebaseInstanceIdInternal?,
        transportFactory: Provider<TransportFactory>?,
        subscriber: Subscriber?,
        @ClassName("com.google.firebase.messaging.Metadata") metadata: Any?,
        @ClassName("com.google.firebase.messaging.GmsRpc") gmsRpc: Any?,
        taskExecutor: Executor?,
        initExecutor: Executor?,
        fileIoExecutor: Executor?,
    ) = Unit

    @Implementation
    fun getToken(): Task<String> {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        if (connectivity.activeNetworkInfo?.isConnected != true) {
            return Tasks.forException(IOException("SERVICE_NOT_AVAILABLE"))
        }
        val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("fcm-stand-in", 0)
        val token = preferences.getString("token", null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString("token", it).apply()
        }
        return Tasks.forResult(token)
    }

    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): FirebaseMessaging {
            // Unlike Firebase, which returns one shared instance per FirebaseApp, each call here
            // builds a new object.
            val constructor = FirebaseMessaging::class.java.declaredConstructors.first { it.parameterCount == 9 }
            constructor.isAccessible = true
            return constructor.newInstance(*arrayOfNulls(9)) as FirebaseMessaging
        }
    }
}
