/*
 * Use case returning the repository's mock categories, which may be null.
 */
package cx.d1.pushsdk.domain

import cx.d1.pushsdk.data.repository.D1PushSdkRepository

class GetCategoriesMockUseCase(private val d1PushSdkRepository: D1PushSdkRepository) {

    operator fun invoke() = d1PushSdkRepository.getCategoriesMock()

}
