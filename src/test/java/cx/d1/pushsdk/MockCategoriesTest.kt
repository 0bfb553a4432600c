/*
 * Checks that GetCategoriesMockUseCase parses the bundled mock categories: version 1, the two
 * category ids, the promotion's kind, name and first link option, and the five feedback options.
 */
package cx.d1.pushsdk

import cx.d1.pushsdk.data.repository.D1PushSdkRepository
import cx.d1.pushsdk.domain.GetCategoriesMockUseCase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MockCategoriesTest {

    @Test
    fun mockUseCaseParsesTheTwoBundledCategoriesWithTheSharedGson() {
        // !! fails the test if invoke gives null.
        val response = GetCategoriesMockUseCase(D1PushSdkRepository()).invoke()!!

        assertEquals(1L, response.version)
        assertEquals("xxxxxxxxx", response.hash)
        assertEquals(listOf("d1_feedback", "d1_promocao"), response.categories!!.map { it.id })
        val promotion = response.categories!![1]
        assertEquals(listOf("remote", "Promoção"), listOf(promotion.kind, promotion.name))
        assertEquals(listOf("quero", "Quero ver", "link"), promotion.options!![0].let { listOf(it.id, it.label, it.behavior) })
        assertEquals(5, response.categories!![0].options!!.size)
    }
}
