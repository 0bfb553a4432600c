package cx.d1.pushsdk.infra

import cx.d1.pushsdk.helper.URL_PROD

/**
 * Settings handed to D1PushSdk.setup. baseUrl is the push manager's address: URL_PROD, URL_STG or
 * URL_DEV.
 */
data class D1PushSdkConfig(
    val token: String,
    val appId: String,
    val logEnabled: Boolean = false,
    val autoRegister: Boolean = false,
    val baseUrl: String = URL_PROD,
)
