package cx.d1.pushsdk.data.model

/**
 * Nullable with null defaults. Options without matching keys keep null fields.
 */
data class D1PushSdkOptions(
    val id: String? = null,
    val label: String? = null,
    val behavior: String? = null
)
