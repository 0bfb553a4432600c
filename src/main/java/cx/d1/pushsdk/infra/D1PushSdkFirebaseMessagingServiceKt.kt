@file:JvmName("D1PushSdkFirebaseMessagingServiceKt")

package cx.d1.pushsdk.infra

/**
 * Log tag for this package.
 */
const val TAG = "D1Push"

/**
 * Name of the image download thread.
 */
const val D1_EXECUTOR_THREAD = "D1-Push-Thread"

/**
 * Longest wait for an image before showing without it.
 */
const val IMAGE_DOWNLOAD_TIMEOUT_SECONDS = 5
