package cx.d1.pushsdk.data.model

/**
 * Every property is nullable and defaults to null, so absent keys stay null.
 */
data class D1PushSdkCategories(
    val id: String? = null,
    val kind: String? = null,
    val name: String? = null,
    val options: List<D1PushSdkOptions>? = null
)
