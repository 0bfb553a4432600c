package cx.d1.pushsdk.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and defaults to null, so absent keys stay null. The capitalised keys
 * of the mock data fill the same properties.
 */
data class D1PushSdkCategories(
    val id: String? = null,
    @SerializedName(value = "kind", alternate = ["Kind"]) val kind: String? = null,
    @SerializedName(value = "name", alternate = ["Name"]) val name: String? = null,
    @SerializedName(value = "options", alternate = ["Options"]) val options: List<D1PushSdkOptions>? = null
)
