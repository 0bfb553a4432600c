/*
 * Extension helpers that convert between JSON strings and models with the shared Gson instance,
 * and map notification event names to event types.
 */
package cx.d1.pushsdk.helper

import com.google.firebase.messaging.RemoteMessage
import cx.d1.pushsdk.infra.D1PushSdk
import cx.d1.pushsdk.infra.D1PushSdkEventTypeEnum

/**
 * Reified T supplies Gson's target class, inferred from the type expected at the call site.
 */
inline fun <reified T> String.transformToModel(): T = gson.fromJson(this, T::class.java)

fun RemoteMessage.send(event: String?){
    // Only these five names send an event, each with BLANK as the third argument; null or any
    // other name does nothing.
    when(event){
        "action" -> D1PushSdk.sendNotifyEvent(D1PushSdkEventTypeEnum.ACTION, this, BLANK)
        "remove" -> D1PushSdk.sendNotifyEvent(D1PushSdkEventTypeEnum.REMOVE, this, BLANK)
        "tap" -> D1PushSdk.sendNotifyEvent(D1PushSdkEventTypeEnum.TAP, this, BLANK)
        "link" -> D1PushSdk.sendNotifyEvent(D1PushSdkEventTypeEnum.LINK, this, BLANK)
        "dismiss" -> D1PushSdk.sendNotifyEvent(D1PushSdkEventTypeEnum.DISMISS, this, BLANK)
    }
}

fun String.getEventType(): String?{
    // Only these three names map to a description; "remove", "tap" and any other string give null.
    return when(this){
        "action" -> D1PushSdkEventTypeEnum.ACTION.description
        "link" -> D1PushSdkEventTypeEnum.LINK.description
        "dismiss" -> D1PushSdkEventTypeEnum.DISMISS.description
        else -> null
    }
}

/**
 * Gson turns a null receiver into the string "null".
 */
fun <T> T.fromModelToString() = gson.toJson(this)

internal fun getGson() = gson
