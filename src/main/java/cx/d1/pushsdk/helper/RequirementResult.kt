/*
 * Three result values: success, setup required, and Google Play services unavailable.
 */
package cx.d1.pushsdk.helper

enum class RequirementResult {
    SUCCESS,
    SETUP_REQUIRED,
    GOOGLE_PLAY_SERVICES_UNAVAILABLE
}
