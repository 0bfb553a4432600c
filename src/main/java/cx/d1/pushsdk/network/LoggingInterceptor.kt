/*
 * OkHttp interceptor that logs each request's URL, headers and body, passes it down the chain,
 * then logs the response headers, body and elapsed time. Both log lines start with the same t1
 * timestamp, so a request and its response can be paired.
 */
package cx.d1.pushsdk.network

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.internal.http2.Http2Reader
import okio.Buffer

class LoggingInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val t1 = System.nanoTime()
        val requestBuffer = Buffer()
        // The body is only logged when its content type declares a charset
        val charset = request.body?.contentType()?.charset()
        // Serializes the body into a local buffer so it can be logged before sending.
        request.body?.writeTo(requestBuffer)
        Http2Reader.logger.info(
                String.format(
                        "Sending request %d %s on %s\n%n\n%s",
                        t1, request.url, request.headers,
                        if (charset != null) requestBuffer.readString(charset) else ""
                )
        )
        val response = chain.proceed(request)
        val t2 = System.nanoTime()
        // Dividing by 1e6 turns nanoseconds into milliseconds, so 2,500,000 ns prints as 2.5ms.
        // peekBody copies the body without consuming it, so the caller can still read the
        // response.
        Http2Reader.logger.info(
                String.format(
                        "Received response for %d %s in %.1fms%n%s%s",
                        t1, response.request.url, (t2 - t1) / 1e6, response.headers, response.peekBody(Long.MAX_VALUE).string()
                )
        )
        return response
    }
}
