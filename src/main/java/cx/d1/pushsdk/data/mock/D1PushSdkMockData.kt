/*
 * Holds a fixed categories payload as JSON text and turns it into the response model on demand.
 * The categoriesMock getter passes the string to the shared gson instance. The result is a
 * D1PushSdkCategoriesResponse with two categories: one has five options that all have the behavior
 * "action", and the other has one "link" option and one "dismiss" option. The capitalised keys in
 * the text rely on the alternate names declared on the model classes. Without those names, kind,
 * name and options would stay null, along with every option field.
 */
package cx.d1.pushsdk.data.mock

import cx.d1.pushsdk.data.model.D1PushSdkCategoriesResponse
import cx.d1.pushsdk.helper.gson

/**
 * This is a singleton, so the constant and the getter are reached without an instance, and nothing
 * here holds mutable state.
 */
object D1PushSdkMockData {
    /**
     * Property order inside each object varies, which JSON parsing ignores. Keys such as
     * "PushTypeId" have no matching property and are skipped. "Kind", "Name", "Options",
     * "OptionId", "Label" and "Behavior" fill properties through the models' alternate names.
     */
    private const val CATEGORIES_RESPONSE: String = "{\n" +
            "    \"version\": 1,\n" +
            "    \"hash\": \"xxxxxxxxx\",\n" +
            "    \"categories\": [\n" +
            "        {\n" +
            "            \"id\": \"d1_feedback\",\n" +
            "            \"Kind\": \"remote\",\n" +
            "            \"Options\": [\n" +
            "                {\n" +
            "                    \"OptionId\": \"star1\",\n" +
            "                    \"Behavior\": \"action\",\n" +
            "                    \"Label\": \"Nota 1\"\n" +
            "                },\n" +
            "                {\n" +
            "                    \"Behavior\": \"action\",\n" +
            "                    \"Label\": \"Nota 2\",\n" +
            "                    \"OptionId\": \"star2\"\n" +
            "                },\n" +
            "                {\n" +
            "                    \"Label\": \"Nota 3\",\n" +
            "                    \"OptionId\": \"star3\",\n" +
            "                    \"Behavior\": \"action\"\n" +
            "                },\n" +
            "                {\n" +
            "                    \"Behavior\": \"action\",\n" +
            "                    \"Label\": \"Nota 4\",\n" +
            "                    \"OptionId\": \"star4\"\n" +
            "                },\n" +
            "                {\n" +
            "                    \"Behavior\": \"action\",\n" +
            "                    \"OptionId\": \"star5\",\n" +
            "                    \"Label\": \"Nota 5\"\n" +
            "                }\n" +
            "            ],\n" +
            "            \"Name\": \"Feedback\",\n" +
            "            \"PushTypeId\": \"d1_feedback\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": \"d1_promocao\",\n" +
            "            \"Kind\": \"remote\",\n" +
            "            \"Name\": \"Promoção\",\n" +
            "            \"PushTypeId\": \"d1_promocao\",\n" +
            "            \"Options\": [\n" +
            "                {\n" +
            "                    \"Label\": \"Quero ver\",\n" +
            "                    \"OptionId\": \"quero\",\n" +
            "                    \"Behavior\": \"link\"\n" +
            "                },\n" +
            "                {\n" +
            "                    \"OptionId\": \"ignore\",\n" +
            "                    \"Label\": \"Não Agora\",\n" +
            "                    \"Behavior\": \"dismiss\"\n" +
            "                }\n" +
            "            ]\n" +
            "        }\n" +
            "    ]\n" +
            "}"

    /**
     * The getter has no backing field, so the text is parsed again on each read and no result is
     * kept. The top-level keys version, hash and categories match the property names directly, so
     * "version": 1 becomes the Long 1 without any alternate name.
     */
    val categoriesMock: D1PushSdkCategoriesResponse?
        get() = gson.fromJson(CATEGORIES_RESPONSE, D1PushSdkCategoriesResponse::class.java)
}
