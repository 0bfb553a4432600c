/*
 * Sends every request through one shared OkHttpClient. Each URL is config.baseUrl plus the path,
 * and config.token goes in the Authorization header. Both values are read from D1PushSdk.config as
 * each request is built, so a later setup takes effect on the next call. get passes the body of a
 * successful answer to its callback, while post sends every failure to the single global error
 * listener.
 */
package cx.d1.pushsdk.network

import cx.d1.pushsdk.exceptions.D1PushSdkOfflineException
import cx.d1.pushsdk.helper.APPLICATION_JSON
import cx.d1.pushsdk.infra.D1PushSdk
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException

/**
 * Sends requests to the push manager at config.baseUrl. Calls are enqueued, so callbacks run on
 * OkHttp's threads and never on the caller's.
 */
object NetworkClient {

    /**
     * Takes the exception, the path and the JSON body that failed; setting it again replaces the
     * earlier listener.
     */
    private var onGlobalError: ((Exception, String, String) -> Unit)? = null

    // The interceptor reads logEnabled on each request, so a later setup's config applies.
    private val client = OkHttpClient.Builder()
        .addInterceptor { chain ->
            if (D1PushSdk.config.logEnabled) {
                // A new LoggingInterceptor is made for each logged request.
                LoggingInterceptor().intercept(chain)
            } else {
                chain.proceed(chain.request())
            }
        }
        .build()

    fun setOnGlobalError(listener: (Exception, String, String) -> Unit) {
        this.onGlobalError = listener
    }

    /**
     * The callback gets the body of a 2xx answer; other answers and failures are dropped.
     */
    fun get(path: String, callback: (String) -> Unit) {
        // No onError is given, so failures fall to the default no-op.
        enqueue(buildRequest(path).get().build(), onSuccess = callback)
    }

    /**
     * A known offline state, a failure or a non-2xx answer goes to the global error listener
     * with the path and the JSON that was to be sent.
     */
    fun post(path: String, data: String, callback: (() -> Unit)? = null) {
        // Only an explicit false skips the request; null, an unknown state, still tries the
        // network.
        if (D1PushSdk.hasInternet == false) {
            onGlobalError?.invoke(D1PushSdkOfflineException(), path, data)
            return
        }
        val request = buildRequest(path).post(data.toRequestBody(APPLICATION_JSON.toMediaType())).build()
        enqueue(
            request,
            onSuccess = { callback?.invoke() },
            onError = { onGlobalError?.invoke(it, path, data) },
        )
    }

    private fun buildRequest(path: String) = Request.Builder()
        .url(D1PushSdk.config.baseUrl + path)
        .header("Authorization", D1PushSdk.config.token)

    private fun enqueue(
        request: Request,
        onSuccess: (String) -> Unit,
        onError: (Exception) -> Unit = {},
    ) {
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onError(e)

            // use() closes the response on both branches.
            override fun onResponse(call: Call, response: Response) = response.use {
                if (it.isSuccessful) {
                    // A missing body reaches the callback as an empty string.
                    onSuccess(it.body?.string().orEmpty())
                } else {
                    // For example, a 404 becomes "HTTP 404 for <url>" and goes to onError.
                    onError(IOException("HTTP ${it.code} for ${request.url}"))
                }
            }
        })
    }
}
