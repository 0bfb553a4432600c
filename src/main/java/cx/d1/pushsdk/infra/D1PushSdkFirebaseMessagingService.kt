/*
 * For each incoming Firebase message that D1PushSdk accepts, builds and posts a system
 * notification here, and the base service does not handle it. handleIntent sends the raw receive
 * intent to onMessageReceived, which sets a fresh channelId and creates the channel.
 * getNotification then assembles the builder, blocking up to the timeout on an image download run
 * on the single-thread executor. Dismissing, tapping and each category button fire a broadcast to
 * D1PushSdkEventActionBroadcastReceiver carrying the message and an event name. Buttons come from
 * category JSON stored through D1PushSdk, matched against the message's "category" data key.
 */
package cx.d1.pushsdk.infra

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.android.gms.common.util.concurrent.NamedThreadFactory
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.MessagingAnalytics
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.reflect.TypeToken
import cx.d1.pushsdk.data.model.D1PushSdkCategories
import cx.d1.pushsdk.data.model.D1PushSdkOptions
import cx.d1.pushsdk.helper.D1_VERSION
import cx.d1.pushsdk.helper.ImageDownload
import cx.d1.pushsdk.helper.getEventType
import cx.d1.pushsdk.helper.getGson
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Log tag for the image download warnings.
 */
const val TAG = "D1Push"

const val D1_EXECUTOR_THREAD = "D1-Push-Thread"

/**
 * Longest time, in seconds, that waitForAndApplyImageDownload blocks before posting the
 * notification without a picture.
 */
const val IMAGE_DOWNLOAD_TIMEOUT_SECONDS = 5

internal class D1PushSdkFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Set by produceChannelId before each D1 message is processed, and read by
     * createNotificationChannel and getNotification; reading it before the first set throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var channelId: String
    /**
     * One worker thread, so image downloads run one after another; shut down in onDestroy.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(D1_EXECUTOR_THREAD))

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        if (D1PushSdk.isD1Message(message)) {
            // The channelId must be set before processMessage creates the channel and the
            // notification that uses it.
            produceChannelId()
            processMessage(message)
            // The value is trimmed and parsed; a missing key skips the category refresh, and text
            // that is not a whole number makes toLong throw after the notification is already
            // posted.
            val version = message.data[D1_VERSION]?.trim()?.toLong()
            version?.let {
                D1PushSdk.getCategoriesWhenReceiveNotification(version)
            }
        }
    }

    override fun onDestroy() {
        // shutdown stops new submissions; tasks already queued still run.
        executor.shutdown()
        super.onDestroy()
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        D1PushSdk.registerPushToken(token)
        if (D1PushSdk.config.logEnabled) println("Token: $token")
    }

    private fun produceChannelId() {
        // A new random integer per call, so every D1 message creates its own channel with that
        // message's sound.
        channelId = kotlin.random.Random.nextInt().toString()
    }

    override fun handleIntent(intent: Intent) {
        val action = intent.action
        // Intents other than the FCM receive action go to the base class unchanged.
        if ("com.google.android.c2dm.intent.RECEIVE" != action) {
            super.handleIntent(intent)
        } else {
            // The extras are asserted non-null, so a receive intent without extras throws here.
            val message = RemoteMessage(intent.extras!!)
            // D1 messages skip the base class, so its own display of the notification does not run
            // for them.
            if (D1PushSdk.isD1Message(message)) {
                onMessageReceived(message)
            } else {
                super.handleIntent(intent)
            }

            // Runs in both branches; any failure is swallowed so it cannot stop delivery.
            try {
                MessagingAnalytics.logNotificationReceived(intent)
            } catch (e: Exception) {
                // ignored
            }
        }
    }

    @SuppressLint("LaunchActivityFromNotification")
    private fun getNotification(
        notification: RemoteMessage.Notification,
        message: RemoteMessage,
        category: String?
    ): NotificationCompat.Builder {
        val builder = NotificationCompat.Builder(this, channelId)
        builder.setSmallIcon(android.R.drawable.bottom_bar)
        builder.setContentTitle(notification.title)
        builder.setContentText(notification.body)
        builder.priority = NotificationCompat.PRIORITY_HIGH

        // A missing imageUrl becomes the text "null" here; when create returns null no image is
        // waited for.
        val imageDownload = startImageDownloadInBackground(notification.imageUrl.toString())
        // Wait for the image before showing the notification
        waitForAndApplyImageDownload(builder, imageDownload)

        // Same lookup as the channel sound; from Android O the system takes the sound from the
        // channel.
        builder.setSound(getSoundUri(notification.sound))

        // Dismissing sends a REMOVE event; only the tap intent also carries the image URL.
        builder.setDeleteIntent(
            actionIntent(
                event = D1PushSdkEventTypeEnum.REMOVE.description,
                remoteMessage = message,
            )
        )

        builder.setContentIntent(
            actionIntent(
                event = D1PushSdkEventTypeEnum.TAP.description,
                imageUrl = notification.imageUrl,
                remoteMessage = message,
            )
        )

        builder.setAutoCancel(true)

        // Null when the message has no category or nothing matches, so no buttons are added.
        getOptionsNotifications(message, category)?.forEach { builder.addAction(it) }

        return builder
    }

    /**
     * Channels exist only from API 26; below that the builder's sound and priority apply.
     */
    private fun createNotificationChannel(sound: String?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "name"
            val descriptionText = "description"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(channelId, name, importance)
            channel.description = descriptionText
            channel.setSound(getSoundUri(sound), null)
            val notificationManager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun getSoundUri(soundName: String?): Uri? {
        // Null or empty names, and names whose URI fails to parse, fall back to the default
        // notification sound.
        return if (soundName.isNullOrEmpty()) {
            Settings.System.DEFAULT_NOTIFICATION_URI
        } else {
            try {
                Uri.parse(getPathOfTheSound(soundName))
            } catch (e: Exception) {
                Settings.System.DEFAULT_NOTIFICATION_URI
            }
        }
    }

    private fun getPathOfTheSound(soundName: String): String {
        val resourceId = getResourceIdFromName(soundName)
        return "android.resource://" + applicationContext.packageName + "/" + resourceId
    }

    private fun getResourceIdFromName(soundName: String): Int {
        // Looks the name up among the app's raw resources; getIdentifier returns 0 when there is
        // none.
        return applicationContext.resources
            .getIdentifier(soundName, "raw", applicationContext.packageName)
    }

    private fun startImageDownloadInBackground(imageUrl: String): ImageDownload? {
        val imageDownload = ImageDownload.create(imageUrl)
        imageDownload?.start(executor)
        return imageDownload
    }

    /**
     * Blocks the calling thread for at most the timeout; on success the bitmap becomes both the
     * large icon and the expanded picture.
     */
    private fun waitForAndApplyImageDownload(builder: NotificationCompat.Builder, imageDownload: ImageDownload?) {
        if (imageDownload == null) return

        try {
            // Wait to show the notification synchronously
            val bitmap = Tasks.await(
                imageDownload.task,
                IMAGE_DOWNLOAD_TIMEOUT_SECONDS.toLong(), TimeUnit.SECONDS
            )
            // Passing null to bigLargeIcon hides the large icon in the expanded view, so the
            // picture is not shown twice.
            val style = NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon(null)
            builder.setLargeIcon(bitmap)
            builder.setStyle(style)
        } catch (e: ExecutionException) {
            // The download itself failed, and the notification goes out without an image.
            Log.w(TAG, "Failed to download image: ${e.cause}")
        } catch (e: InterruptedException) {
            Log.w(TAG, "Interrupted while downloading image, showing notification without it")
            imageDownload.close()
            // Restores the interrupt flag so code further up the stack still sees the
            // interruption.
            Thread.currentThread().interrupt()
        } catch (e: TimeoutException) {
            Log.w(TAG, "Failed to download image in time, showing notification without it")
            // close stops the download that ran past the timeout.
            imageDownload.close()
        }
    }

    private fun processMessage(message: RemoteMessage) {
        val notification = message.notification

        // Messages without a notification payload post nothing and are only logged.
        if (notification != null) {
            createNotificationChannel(notification.sound)
            showNotification(notification, message, message.data["category"])
        }

        printNotification(message)
    }

    private fun printNotification(remoteMessage: RemoteMessage) {
        if (D1PushSdk.config.logEnabled) {
            remoteMessage.notification?.let {
                println("title: ${it.title} - body: ${it.body} - imageUrl: ${it.imageUrl} - sound: ${it.sound} - data: ${remoteMessage.data}")
            }
        }
    }

    private fun showNotification(
        notificationRemote: RemoteMessage.Notification,
        message: RemoteMessage,
        category: String?
    ) {
        val notificationCompat = NotificationManagerCompat.from(this.applicationContext)
        // A random id per message posts a separate notification instead of replacing an earlier
        // one; an id that repeats would replace it.
        val notificationId = kotlin.random.Random.nextInt()
        val notification = getNotification(notificationRemote, message, category)
        notificationCompat.notify(notificationId, notification.build())
    }

    private fun actionIntent(event: String?, imageUrl: Uri? = null, remoteMessage: RemoteMessage): PendingIntent {
        val broadcastIntent = Intent(applicationContext, D1PushSdkEventActionBroadcastReceiver::class.java)
        // Keys are prefixed with the app's package name, so the receiver must read the same keys.
        broadcastIntent.putExtra(applicationContext.packageName + ".REMOTE_MESSAGE", remoteMessage)
        broadcastIntent.putExtra(applicationContext.packageName + ".EVENT", event)
        broadcastIntent.putExtra(applicationContext.packageName + ".IMAGE_URL", imageUrl?.toString())

        // A distinct request code for each call keeps the system from treating these as one
        // PendingIntent and reusing its extras.
        val randomValue = kotlin.random.Random.nextInt()
        var flag = 0
        // FLAG_IMMUTABLE is added from API 24 upward; older versions pass no flags.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            flag = PendingIntent.FLAG_IMMUTABLE
        }

        return PendingIntent.getBroadcast(
            applicationContext,
            randomValue,
            broadcastIntent,
            flag
        )
    }

    private fun getOptionsNotifications(
        message: RemoteMessage,
        categoryFromNotification: String?,
    ): MutableList<NotificationCompat.Action>? {
        // Without a category in the message there are no action buttons.
        if (categoryFromNotification == null) return null

        val gson = getGson()
        // Categories are stored as one JSON string; a null record or field makes Gson return a
        // null list.
        val data = D1PushSdk.getCategoriesFromDatabase()
        val response: List<D1PushSdkCategories>? = gson.fromJson(
            data?.category, object : TypeToken<List<D1PushSdkCategories>>() {
            }.type
        )
        // Each step can yield null, such as when no id matches or the options are empty, and then
        // the whole result is null.
        val results = response
            ?.let { getCategory(it, categoryFromNotification) }
            ?.let { getOptions(it) }
            ?.let { getActions(it, message) }

        return results
    }

    internal fun getCategory(
        response: List<D1PushSdkCategories>?,
        categoryFromNotification: String
    ): D1PushSdkCategories? {
        // Null for a null or empty list or a blank id; otherwise the first category whose id
        // matches, so duplicate ids resolve to the earliest.
        return response
            ?.takeIf { it.isNotEmpty() }
            ?.takeIf { !categoryFromNotification.isBlank() }
            ?.firstOrNull { it.id == categoryFromNotification }
    }

    internal fun getOptions(category: D1PushSdkCategories): List<D1PushSdkOptions>? {
        // A null list and an empty list both count as no options.
        return category.options
            ?.takeIf { it.isNotEmpty() }
    }

    internal fun getActions(
        options: List<D1PushSdkOptions>,
        message: RemoteMessage,
    ): MutableList<NotificationCompat.Action> {
        // One button per option, in list order, each with its own broadcast; a null behavior sends
        // a null event.
        return options.map {
            NotificationCompat.Action(
                android.R.drawable.bottom_bar,
                it.label,
                actionIntent(
                    event = it.behavior?.getEventType(),
                    remoteMessage = message,
                )
            )
        }.toMutableList()
    }
}
