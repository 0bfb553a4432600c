/*
 * Shared SDK constants: server base URLs, the JSON content type, device details, preference and
 * endpoint keys, the database name, a date pattern and the Gson instance used for all JSON
 * conversion.
 */
package cx.d1.pushsdk.helper

import android.annotation.SuppressLint
import android.os.Build
import com.google.gson.Gson

const val URL_DEV = "https://pushmanager.dev.vendor.example/v1/PushManager"
const val URL_STG = "https://pushmanager.stg.vendor.example/v1/PushManager"
const val URL_PROD = "https://pushmanager.vendor.example/v1/PushManager"

const val APPLICATION_JSON = "application/json; charset=utf-8"

/**
 * Device values are read once, when a top-level property of this file is first accessed.
 * OS_VERSION holds the API level as text, so level 33 becomes "33".
 */
@SuppressLint("HardwareIds")
val MODEL = Build.MODEL

@SuppressLint("HardwareIds")
val OS_VERSION = "${Build.VERSION.SDK_INT}"

val PUSH_ENABLED = true
val APP_VERSION = "1.0"

val PLATFORM = "android"


internal const val KEY_PREFS_DEVICE_ID = "_d1_device_id"
internal const val PREFS_SDK = "_d1_sdk_preferences"
internal const val KEY_D1_MID = "_d1_mid"
internal const val PUSHMANAGER_EVENT = "/event"
internal const val PUSHMANAGER_EVENTS = "/events"

@PublishedApi
internal var gson = Gson()

const val BLANK = ""
const val ZERO = 0L

const val D1_VERSION = "_d1_ver"

const val D1_DATABASE = "d1-push-sdk-db"

/**
 * Four-digit year, two-digit month and two-digit day, with no separators.
 */
const val yyyyMMdd = "yyyyMMdd"
