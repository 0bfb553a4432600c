package cx.d1.pushsdk.infra.model

/**
 * Every field is required and non-null, unlike the all-optional nested event.
 */
data class D1PushSdkModel(
    val eventId: String,
    val deviceId: String,
    val appId: String,
    val bundleId: String,
    val platform: String,
    val eventType: String,
    val event: D1PushSdkEvent
)
