/*
 * A singleton that registers the device, its push token and its user links with a remote event
 * endpoint. It keeps a device id in shared preferences, caches categories in a Room database, and
 * stores failed events so they can be resent later. setup must run first, because it assigns the
 * lateinit config and context that preferences, the lazy database and every event builder read.
 * Each public event method goes through hasDeviceId, which loads the stored id into deviceID,
 * builds a D1PushSdkModel and posts its JSON through NetworkClient. Single events that fail are
 * saved by the global error hook, and getEvents posts them in one batch on the next start.
 */
package cx.d1.pushsdk.infra

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import androidx.room.Room
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import cx.d1.pushsdk.data.repository.D1PushSdkRepository
import cx.d1.pushsdk.domain.GetCategoriesUseCase
import cx.d1.pushsdk.exceptions.D1PushSdkInvalidDeviceIdException
import cx.d1.pushsdk.helper.APP_VERSION
import cx.d1.pushsdk.helper.BLANK
import cx.d1.pushsdk.helper.D1_DATABASE
import cx.d1.pushsdk.helper.KEY_D1_MID
import cx.d1.pushsdk.helper.KEY_PREFS_DEVICE_ID
import cx.d1.pushsdk.helper.MODEL
import cx.d1.pushsdk.helper.OS_VERSION
import cx.d1.pushsdk.helper.PLATFORM
import cx.d1.pushsdk.helper.PREFS_SDK
import cx.d1.pushsdk.helper.PUSHMANAGER_EVENT
import cx.d1.pushsdk.helper.PUSHMANAGER_EVENTS
import cx.d1.pushsdk.helper.PUSH_ENABLED
import cx.d1.pushsdk.helper.RequirementResult
import cx.d1.pushsdk.helper.ZERO
import cx.d1.pushsdk.helper.fromModelToString
import cx.d1.pushsdk.helper.gson
import cx.d1.pushsdk.helper.yyyyMMdd
import cx.d1.pushsdk.infra.model.D1PushSdkEvent
import cx.d1.pushsdk.infra.model.D1PushSdkModel
import cx.d1.pushsdk.local.database.D1PushSdkDatabase
import cx.d1.pushsdk.local.entity.Category
import cx.d1.pushsdk.local.entity.Event
import cx.d1.pushsdk.network.NetworkClient
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors

/**
 * A library for push notification integration utilizing the powerful D1 Push Notification Service.
 *
 * ## Setup
 *
 * You can setup it using directly:
 *
 * ```kotlin
 * D1PushSdk.setup(context = applicationContext, config = D1PushSdkConfig(token = "", appId = "1"))
 * ```
 *
 * ### To register push token, you can use directly:
 *
 * To retrieve the token, use `fetchToken()`. You should implement this on `onCreate()` method in Application class:
 *
 * ```kotlin
 * D1PushSdk.fetchToken()
 * ```
 *
 * If your app is using [FirebaseMessagingService](https://firebase.google.com/docs/cloud-messaging/android/client), you can call the same method when `onNewToken()` method is called:
 *
 * ```kotlin
 * override fun onNewToken(token: String) {
 *   super.onNewToken(token)
 *   D1PushSdk.fetchToken()
 * }
 * ```
 *
 * If your app is using some plugin, such as [Flutter](https://docs.flutter.dev/packages-and-plugins/using-packages) or [React Native](https://reactnative.dev/docs/native-modules-android), you can get token and pass to `registerPushToken(token: String)` method:
 *
 * ```kotlin
 * D1PushSdk.registerPushToken(token)
 * ```
 */
object D1PushSdk {

    /**
     * Lazy, so the Room builder runs only on first use. buildDatabase reads the lateinit
     * applicationContext, so touching this before setup throws
     * UninitializedPropertyAccessException.
     */
    private val database: D1PushSdkDatabase by lazy {
        buildDatabase()
    }

    /**
     * Assigned by hasDeviceId from preferences or by saveDeviceId. Every event builder reads it,
     * so building an event before either has run throws.
     */
    internal lateinit var deviceID: String
    internal lateinit var config: D1PushSdkConfig

    internal lateinit var applicationContext: Context
    /**
     * Null until the network callback first fires; after that it holds the result of the last
     * callback. It is written only by the callback from buildNetworkCallback.
     */
    internal var hasInternet: Boolean? = null
    /**
     * Holds the last token from a successful Firebase task, so getToken can answer without a new
     * request. It is only ever set to non-null values.
     */
    private var internalToken: String? = null
    internal var interactionListener: InteractionListener? = null
    internal var sdkListener: InteractionListener? = null
    /**
     * Set only as the last step of setup, so checkRequirements reports SETUP_REQUIRED until setup
     * has returned normally.
     */
    private var initialized = false

    private val getCategoriesUseCase = GetCategoriesUseCase(
        d1PushSdkRepository = D1PushSdkRepository()
    )

    /**
     * Config and context are assigned before start, because start reads the config, the
     * preferences and the database.
     */
    fun setup(applicationContext: Context, config: D1PushSdkConfig) {
        this.config = config
        this.applicationContext = applicationContext

        this.start()
        // Each getCategories call queues its own background check, which fetches categories only
        // while the table is empty.
        this.getCategories()
        // Installs the error hook that turns failed single-event posts into stored rows for the
        // next batch.
        this.setOfflineCapture()

        this.initialized = true
    }

    /**
     * If the extras or the key are missing, getString yields null, which isNullOrBlank counts as
     * blank, so the result is false. Only a non-blank KEY_D1_MID value returns true.
     */
    fun isD1Message(message: RemoteMessage): Boolean {
        return message.toIntent().extras?.getString(KEY_D1_MID).isNullOrBlank() == false
    }

    /**
     * A fetchToken is a function responsible for fetching Firebase token.
     *
     * @param callback A callback called when the token is returned.
     */
    fun fetchToken(callback: ((String) -> Unit)? = null) {
        // Catches failures from FirebaseMessaging.getInstance(), such as Firebase not being
        // initialized. A failed token task, such as one fetched offline, sends nothing.
        try {
            // Both branches request the token, but only the yes branch logs it and invokes the
            // callback. In the no branch, registerPushToken checks again and posts only if an id
            // was saved by then.
            hasDeviceId(
                yes = {
                    FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                        task.takeIf { it.isSuccessful }?.result?.let { token ->
                            this.internalToken = token
                            // Posts a pushtoken event with notify set to true and no user fields.
                            this.registerPushToken(token = token)

                            if (this.config.logEnabled) {
                                Log.v("Token", token)
                            }

                            callback?.invoke(token)
                        }
                    }
                },
                no = {
                    Log.w("D1PushSDK", "Device not registered")
                    FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                        task.takeIf { it.isSuccessful }?.result?.let { token ->
                            this.internalToken = token
                            this.registerPushToken(token = token)
                        }
                    }
                },
            )
        } catch (ex: Exception) {
            // The failure is only logged when logging is enabled. Otherwise it is swallowed and
            // the callback never runs.
            if (this.config.logEnabled) {
                Log.v("Crtitical Error: Firebase Missing", ex.stackTraceToString())
            }
        }
    }

    /**
     * A getToken is a function responsible for checking for recording a valid token.
     *
     * @param callback A callback called when the token is returned.
     */
    fun getToken(callback: ((String) -> Unit)? = null) {
        // With no cached token, the callback runs only after a successful fetch while a device id
        // is stored.
        if (this.internalToken == null) {
            this.fetchToken(callback = callback)
        } else {
            // The non-null assertion holds, since internalToken never goes back to null once it is
            // set.
            callback?.invoke(internalToken!!)
        }
    }

    /**
     * Register device in background.
     *
     * Must be called in Application onCreate method
     */
    fun registerDevice() {
        // Reuses the stored id when there is one, otherwise uses a fresh random UUID. Either way
        // the String overload posts a register event.
        hasDeviceId(
            yes = {
                this.registerDevice(this.deviceID)
            },
            no = {
                this.registerDevice(UUID.randomUUID().toString())
            },
        )
    }

    /**
     * Register device in background.
     *
     * Must be called in Application onCreate method
     */
    fun registerDevice(deviceID: String) {
        // saveDeviceId writes only when no id is stored. With "abc" stored, registerDevice("xyz")
        // leaves deviceID as "abc", and the register event carries "abc".
        this.saveDeviceId(deviceID)
        // Throws D1PushSdkInvalidDeviceIdException on a blank id. For example, registerDevice("
        // ") trims to "", which is stored, and "" then fails isNotBlank here.
        this.registerDeviceRequest()
    }

    /**
     * Register a push token in background.
     *
     * Must be called when token is generated
     */
    fun registerPushToken(token: String, userId: String? = null, userHash: String? = null) {
        // Posts a pushtoken event with notify set to true, the given token, tokenPrev set to BLANK
        // and optional user fields. Without a stored id it only logs a warning.
        hasDeviceId(
            yes = {
                val event = getRegisterPushTokenEvent(
                    token = token,
                    pushEnabled = true,
                    userId = userId,
                    userHash = userHash,
                )
                NetworkClient.post(path = PUSHMANAGER_EVENT, data = gson.toJson(event))
            },
            no = {
                Log.w("D1PushSDK", "Device not registered")
            },
        )
    }

    /**
     * Uses the same pushtoken event type, but with notify set to false and a null token.
     */
    fun disableNotification(userId: String? = null, userHash: String? = null) {
        hasDeviceId(
            yes = {
                val event = getRegisterPushTokenEvent(
                    pushEnabled = false,
                    userId = userId,
                    userHash = userHash,
                )
                NetworkClient.post(path = PUSHMANAGER_EVENT, data = gson.toJson(event))
            },
            no = {
                Log.w("D1PushSDK", "Device not registered")
            },
        )
    }

    /**
     * Takes no token: fetchToken gets one from Firebase and then calls the token overload with it.
     */
    fun registerPushToken() {
        this.fetchToken()
    }

    /**
     * Links a user identifier to this device in background.
     */
    fun linkUser(identifier: String, userHash: String? = null, data: Map<String, String>? = null) {
        // Sends a useradd event with userIdOverride set to true and the optional metadata map.
        hasDeviceId(
            yes = {
                val event = getLinkUserEvent(
                    userId = identifier,
                    userHash = userHash,
                    data = data,
                )
                NetworkClient.post(path = PUSHMANAGER_EVENT, data = gson.toJson(event))
            },
            no = {
                Log.w("D1PushSDK", "Device not registered")
            },
        )
    }

    /**
     * Sends a userdel event; userIdOverride and userHashRequired are both false.
     */
    fun unlinkUser(userId: String, userHash: String? = null) {
        hasDeviceId(
            yes = {
                val event = getUnlinkUserEvent(
                    userId = userId,
                    userHash = userHash,
                )
                NetworkClient.post(path = PUSHMANAGER_EVENT, data = gson.toJson(event))
            },
            no = {
                Log.w("D1PushSDK", "Device not registered")
            },
        )
    }

    /**
     * Sends a userclean event with the same flags as unlink; only the type differs.
     */
    fun cleanLinksUser(userId: String, userHash: String? = null) {
        hasDeviceId(
            yes = {
                val event = getCleanLinksUserEvent(
                    userId = userId,
                    userHash = userHash,
                )
                NetworkClient.post(path = PUSHMANAGER_EVENT, data = gson.toJson(event))
            },
            no = {
                Log.w("D1PushSDK", "Device not registered")
            },
        )
    }

    /**
     * Update device in background.
     *
     * Must be called in Application onCreate method
     */
    fun updateDevice() {
        // Without a stored id the update is skipped with a warning. autoRegister relies on this
        // and then registers instead.
        hasDeviceId(
            yes = {
                NetworkClient.post(path = PUSHMANAGER_EVENT, data = gson.toJson(getUpdateDeviceEvent()))
            },
            no = {
                Log.w("D1PushSDK", "Device not registered")
            },
        )

    }

    private fun getConnectivityManager() =
        applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * The Play Services check comes first, so its failure is reported even before setup. It uses
     * the given context, so it can be called before setup.
     */
    fun checkRequirements(context: Context): RequirementResult =
        if (GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS
        ) {
            RequirementResult.GOOGLE_PLAY_SERVICES_UNAVAILABLE
        } else {
            if (!initialized) {
                RequirementResult.SETUP_REQUIRED
            } else {
                RequirementResult.SUCCESS
            }
        }

    /**
     * Only stored here; this object itself never reads interactionListener.
     */
    fun setOnInteraction(listener: InteractionListener) {
        this.interactionListener = listener
    }

    fun setOnSdkIntegration(listener: InteractionListener) {
        this.sdkListener = listener
    }

    private fun getConfig(): D1PushSdkConfig {
        return this.config
    }

    private fun getDeviceId(): String {
        return this.deviceID
    }

    private fun getD1PushSdkDatabase(): D1PushSdkDatabase {
        return this.database
    }

    /**
     * Looked up on every call. hasDeviceId calls this for every event, so the id is always read
     * back from preferences.
     */
    private fun getPreferences(): SharedPreferences {
        return this.applicationContext.getSharedPreferences(
            PREFS_SDK,
            Context.MODE_PRIVATE,
        )
    }

    /**
     * Runs on a new single-thread executor because Room rejects main-thread queries by default. It
     * fetches from version 1 only when no category row exists.
     */
    private fun getCategories() {
        Executors.newSingleThreadExecutor().execute {
            val response = this.getD1PushSdkDatabase().categoryDao().getCategory()

            if (response.isEmpty()) {
                this.getCategoriesAndSave(version = 1L)
            }
        }
    }

    /**
     * Queries synchronously and returns only the first row, or null when the table is empty.
     * Callers must be off the main thread.
     */
    internal fun getCategoriesFromDatabase(): Category? {
        val response = this.getD1PushSdkDatabase().categoryDao().getCategory()
        return if (response.isEmpty()) null else response.first()
    }

    /**
     * A missing version on either side counts as ZERO. For example, database 3 and push 5 clears
     * and refetches, while push 3 or no version leaves the table alone.
     */
    internal fun getCategoriesWhenReceiveNotification(versionFromNotification: Long? = null) {
        Executors.newSingleThreadExecutor().execute {
            val categoryFromDatabase = this.getCategoriesFromDatabase()
            val versionFromDatabase = categoryFromDatabase?.version ?: ZERO
            val versionFromPush = versionFromNotification ?: ZERO

            if (versionFromPush > versionFromDatabase) {
                // The table is cleared before the refetch. If the fetch then fails, the table
                // stays empty, and the next getCategories call refetches because the table is
                // empty.
                this.getD1PushSdkDatabase().categoryDao().remove()
                this.getCategoriesAndSave(versionFromDatabase)
            }
        }
    }

    /**
     * The row is saved only from the callback given to the use case, so nothing is written when no
     * result arrives.
     */
    private fun getCategoriesAndSave(version: Long) {
        this.getCategoriesUseCase.invoke(version = version) {
            this.getD1PushSdkDatabase().categoryDao().save(
                Category(
                    version = it.version,
                    category = it.categories.fromModelToString()
                )
            )
        }
    }

    /**
     * The order is: watch the network, flush stored events, auto-register, then fetch the token
     * only if an id exists by then.
     */
    private fun start() {
        this.registerMonitorNetwork()
        this.getCategories()
        this.getEvents()

        this.autoRegister()

        // The lambda given by position is the yes branch. If autoRegister has just saved an id,
        // the token is fetched on the very first run.
        hasDeviceId({
            this.fetchToken()
        })
    }

    /**
     * Stored events are read on a background thread and sent only when any exist.
     */
    private fun getEvents() {
        Executors.newSingleThreadExecutor().execute {
            val events = this.getD1PushSdkDatabase().eventDao().getEvents()

            if (events.isNotEmpty()) {
                this.sendVariousEvents(events = events)
            }
        }
    }

    /**
     * On first launch, updateDevice only warns and registerDevice then creates an id. On later
     * launches only the update event is posted.
     */
    private fun autoRegister() {
        if (getConfig().autoRegister){
            this.updateDevice()

            this.hasDeviceId(no = {
                this.registerDevice()
            })
        }
    }

    /**
     * deviceID must already be set by hasDeviceId or saveDeviceId, otherwise the lateinit read
     * throws.
     */
    private fun registerDeviceRequest() {
        if (this.getDeviceId().isNotBlank()) {
            NetworkClient.post(
                path = PUSHMANAGER_EVENT,
                data = gson.toJson(this.getRegisterDeviceEvent()),
            )
        } else {
            throw D1PushSdkInvalidDeviceIdException()
        }
    }

    internal fun sendNotifyEvent(
        event: D1PushSdkEventTypeEnum,
        message: RemoteMessage,
        actionId: String?,
    ) {
        // Notification events are dropped with a warning when no device id is stored.
        hasDeviceId(yes = {
            NetworkClient.post(
                path = PUSHMANAGER_EVENT,
                data = gson.toJson(getNotifyEvent(event, message, actionId)),
            )
        },
            no = {
                Log.w("D1PushSDK", "Device not registered")
            })
    }

    /**
     * The id is the current date in the yyyyMMdd pattern under the default locale, followed
     * directly by a random UUID with no separator.
     */
    private fun buildEventId(): String {
        val id = UUID.randomUUID().toString()
        return "${
            SimpleDateFormat(
                yyyyMMdd,
                Locale.getDefault()
            ).format(Date())
        }$id"
    }

    /**
     * Stored events go out as one batch. The sent rows are deleted only from the callback passed
     * to post, so events stored meanwhile stay for the next start.
     */
    private fun sendVariousEvents(events: List<Event>) {
        // Only the inner model of each row is serialized, so the batch is a JSON array of
        // D1PushSdkModel.
        NetworkClient.post(
            path = PUSHMANAGER_EVENTS,
            data = gson.toJson(events.map { it.event })
        ) {
            // Deletes exactly the rows that were read, spread into the vararg delete.
            this.getD1PushSdkDatabase().eventDao().delete(*events.toTypedArray())
        }
    }

    // Single events that failed to send are stored locally and resent in batch on the next start.
    private fun setOfflineCapture() {
        // The batch path is excluded so a failed batch is not saved again as one event. Its rows
        // stay, because the delete callback never ran.
        NetworkClient.setOnGlobalError { _, path, json ->
            if (!path.equals(PUSHMANAGER_EVENTS, ignoreCase = true)) {
                Executors.newSingleThreadExecutor().execute {
                    // Parses the failed body back into D1PushSdkModel and saves it off the main
                    // thread, since Room needs that.
                    val event = Event(event = gson.fromJson(json, D1PushSdkModel::class.java))
                    this.getD1PushSdkDatabase().eventDao().save(event)
                }
            }
        }
    }

    /**
     * Register and update events differ only in their type string. Both carry PUSH_ENABLED and the
     * OS, app and model details.
     */
    internal fun getRegisterDeviceEvent(): D1PushSdkModel {
        return D1PushSdkModel(
            id = this.buildEventId(),
            deviceID = this.deviceID,
            appID = this.config.appId,
            packageName = this.applicationContext.packageName,
            platform = PLATFORM,
            type = "register",
            event = D1PushSdkEvent(
                notify = PUSH_ENABLED,
                timestamp = Calendar.getInstance().timeInMillis,
                osVer = OS_VERSION,
                verApp = APP_VERSION,
                model = MODEL,
            )
        )
    }

    internal fun getUpdateDeviceEvent(): D1PushSdkModel {
        return D1PushSdkModel(
            id = this.buildEventId(),
            deviceID = this.deviceID,
            appID = this.config.appId,
            packageName = this.applicationContext.packageName,
            platform = PLATFORM,
            type = "update",
            event = D1PushSdkEvent(
                notify = PUSH_ENABLED,
                timestamp = Calendar.getInstance().timeInMillis,
                osVer = OS_VERSION,
                verApp = APP_VERSION,
                model = MODEL,
            )
        )
    }

    /**
     * tokenPrev is always BLANK. A null token, as from disableNotification, is passed through to
     * the event.
     */
    internal fun getRegisterPushTokenEvent(
        token: String? = null,
        pushEnabled: Boolean,
        userId: String? = null,
        userHash: String? = null
    ) =
        D1PushSdkModel(
            id = this.buildEventId(),
            deviceID = this.deviceID,
            appID = this.config.appId,
            packageName = this.applicationContext.packageName,
            platform = PLATFORM,
            type = "pushtoken",
            event = D1PushSdkEvent(
                notify = pushEnabled,
                timestamp = Calendar.getInstance().timeInMillis,
                token = token,
                tokenPrev = BLANK,
                userID = userId,
                userHash = userHash,
            )
        )

    /**
     * messageID is BLANK for messages without KEY_D1_MID. timeStart and timeEnd come from two
     * separate clock reads, so they may differ by a millisecond.
     */
    internal fun getNotifyEvent(
        eventType: D1PushSdkEventTypeEnum,
        message: RemoteMessage,
        actionId: String?
    ) = D1PushSdkModel(
        id = this.buildEventId(),
        deviceID = this.deviceID,
        appID = this.config.appId,
        packageName = this.applicationContext.packageName,
        platform = PLATFORM,
        type = "notify",
        event = D1PushSdkEvent(
            messageID = this.getD1MessageId(message),
            messageDevice = this.deviceID,
            messageStatus = eventType.description,
            messageAction = actionId,
            timeStart = Calendar.getInstance().timeInMillis,
            timeEnd = Calendar.getInstance().timeInMillis,
        )
    )

    /**
     * userHashRequired is always false here. metadata is passed through unchanged, including null.
     */
    internal fun getLinkUserEvent(userId: String, userHash: String? = null, data: Map<String, String>? = null) =
        D1PushSdkModel(
            id = this.buildEventId(),
            deviceID = this.deviceID,
            appID = this.config.appId,
            packageName = this.applicationContext.packageName,
            platform = PLATFORM,
            type = "useradd",
            event = D1PushSdkEvent(
                userID = userId,
                userHash = userHash,
                userIdOverride = true,
                userHashRequired = false,
                metadata = data,
            )
        )

    internal fun getUnlinkUserEvent(userId: String, userHash: String? = null) =
        D1PushSdkModel(
            id = this.buildEventId(),
            deviceID = this.deviceID,
            appID = this.config.appId,
            packageName = this.applicationContext.packageName,
            platform = PLATFORM,
            type = "userdel",
            event = D1PushSdkEvent(
                userID = userId,
                userHash = userHash,
                userIdOverride = false,
                userHashRequired = false,
            )
        )

    internal fun getCleanLinksUserEvent(userId: String, userHash: String? = null) =
        D1PushSdkModel(
            id = this.buildEventId(),
            deviceID = this.deviceID,
            appID = this.config.appId,
            packageName = this.applicationContext.packageName,
            platform = PLATFORM,
            type = "userclean",
            event = D1PushSdkEvent(
                userID = userId,
                userHash = userHash,
                userIdOverride = false,
                userHashRequired = false,
            )
        )

    /**
     * Called only through the lazy database property, so it runs once and after setup.
     */
    internal fun buildDatabase(): D1PushSdkDatabase = Room.databaseBuilder(
        this.applicationContext,
        D1PushSdkDatabase::class.java,
        D1_DATABASE
    ).build()

    /**
     * Asks for internet capability over either Wi-Fi or cellular transport.
     */
    private fun buildNetworkRequest(): NetworkRequest {
        return NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()
    }

    /**
     * Each callback only flips hasInternet. onLosing already sets false, even though the network
     * may still work until maxMsToLive elapses.
     */
    private fun buildNetworkCallback(): ConnectivityManager.NetworkCallback {
        return object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)

                hasInternet = true
            }

            override fun onLosing(network: Network, maxMsToLive: Int) {
                super.onLosing(network, maxMsToLive)
                hasInternet = false
            }

            override fun onUnavailable() {
                super.onUnavailable()
                hasInternet = false
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                hasInternet = false
            }
        }
    }

    /**
     * Registered once per start call with a new callback instance.
     */
    private fun registerMonitorNetwork() {
        this.getConnectivityManager().requestNetwork(
            this.buildNetworkRequest(),
            this.buildNetworkCallback()
        )
    }

    /**
     * Writes only when nothing is stored, so an existing id is never replaced. apply updates the
     * in-memory preferences at once, so the next hasDeviceId sees the new id even before the disk
     * write ends.
     */
    private fun saveDeviceId(deviceID: String) {
        this.hasDeviceId(no = {
            this.deviceID = deviceID.trim()
            this.getPreferences().edit().putString(KEY_PREFS_DEVICE_ID, this.getDeviceId()).apply()
        })
    }

    /**
     * A stored blank string counts as absent. On the yes path, deviceID is overwritten with the
     * stored value, so that value wins over any in-memory id.
     */
    private fun hasDeviceId(
        yes: (() -> Unit)? = null,
        no: (() -> Unit)? = null
    ) {
        val result = this.getPreferences().getString(KEY_PREFS_DEVICE_ID, null)

        if (result.isNullOrBlank()) {
            no?.invoke()
        } else {
            // The device id is logged only when logging is enabled in the config.
            if (this.config.logEnabled) {
                Log.d("D1PushSDK", result)
            }

            this.deviceID = result
            yes?.invoke()
        }
    }

    /**
     * Returns BLANK when the extras or KEY_D1_MID are missing, so notify events always get a
     * non-null messageID.
     */
    fun getD1MessageId(message: RemoteMessage): String {
        return message.toIntent().extras?.getString(KEY_D1_MID) ?: BLANK
    }
}
