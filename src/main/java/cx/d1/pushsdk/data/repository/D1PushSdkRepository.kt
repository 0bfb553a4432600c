/*
 * Fetches notification categories over the network and decodes the JSON reply into a categories
 * response, or returns bundled mock data instead; the use cases delegate to it.
 */
package cx.d1.pushsdk.data.repository

import cx.d1.pushsdk.data.mock.D1PushSdkMockData
import cx.d1.pushsdk.data.model.D1PushSdkCategoriesResponse
import cx.d1.pushsdk.helper.transformToModel
import cx.d1.pushsdk.infra.D1PushSdk
import cx.d1.pushsdk.network.NetworkClient

class D1PushSdkRepository {

    fun getCategories(
        version: Long,
        callback: (D1PushSdkCategoriesResponse) -> Unit
    ) {

        // For example, appId "abc" and version 3 give the path "/config/abc/category/3".
        val configApiPath = "/config/${D1PushSdk.config.appId}/category/$version"

        NetworkClient.get(path = configApiPath) { response ->
            try {
                // The target type comes from the callback's parameter type. If decoding fails, the
                // callback is skipped. Decoding failures and exceptions thrown by the callback
                // itself are caught and only printed.
                callback(response.transformToModel())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun getCategoriesMock(): D1PushSdkCategoriesResponse? =
        D1PushSdkMockData.categoriesMock


}
