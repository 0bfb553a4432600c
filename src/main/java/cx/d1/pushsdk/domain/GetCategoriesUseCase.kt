/*
 * Use case that requests one categories version from the repository and forwards each decoded
 * response to the caller's callback.
 */
package cx.d1.pushsdk.domain

import cx.d1.pushsdk.data.model.D1PushSdkCategoriesResponse
import cx.d1.pushsdk.data.repository.D1PushSdkRepository

class GetCategoriesUseCase(private val d1PushSdkRepository: D1PushSdkRepository) {

    operator fun invoke(version: Long, callback: (D1PushSdkCategoriesResponse) -> Unit) {
        d1PushSdkRepository.getCategories(version) { callback(it) }
    }

}
