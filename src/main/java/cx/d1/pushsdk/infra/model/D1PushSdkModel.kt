/*
 * Holds six required strings and one D1PushSdkEvent; no field has a default, so every argument
 * must be supplied.
 */
package cx.d1.pushsdk.infra.model

data class D1PushSdkModel(
    val id: String,
    val deviceID: String,
    val appID: String,
    val packageName: String,
    val platform: String,
    val type: String,
    val event: D1PushSdkEvent
)
