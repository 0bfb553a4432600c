/*
 * Models one option of a category. Each property also reads a capitalised alternate key; for
 * example, OptionId fills id.
 */
package cx.d1.pushsdk.data.model

import com.google.gson.annotations.SerializedName

data class D1PushSdkOptions(
    @SerializedName(value = "id", alternate = ["OptionId"]) val id: String? = null,
    @SerializedName(value = "label", alternate = ["Label"]) val label: String? = null,
    @SerializedName(value = "behavior", alternate = ["Behavior"]) val behavior: String? = null
)
