/*
 * Models the top-level categories payload: its version, hash and category list.
 */
package cx.d1.pushsdk.data.model

data class D1PushSdkCategoriesResponse(
    val version: Long? = null,
    val hash: String? = null,
    val categories: List<D1PushSdkCategories>? = null
)
