package cx.d1.pushsdk.infra.model

/**
 * Every field has a default, so a no-argument call is valid: notify starts false and every
 * other field null.
 */
data class D1PushSdkEvent(
    val notify: Boolean = false,
    val timestamp: Long? = null,
    val token: String? = null,
    val tokenPrev: String? = null,
    val userID: String? = null,
    val userHash: String? = null,
    val osVer: String? = null,
    val verApp: String? = null,
    val model: String? = null,
    val userIdOverride: Boolean? = null,
    val userHashRequired: Boolean? = null,
    val metadata: Map<String, String>? = null,
    val messageID: String? = null,
    val messageDevice: String? = null,
    val messageStatus: String? = null,
    val messageAction: String? = null,
    val timeStart: Long? = null,
    val timeEnd: Long? = null,
)
