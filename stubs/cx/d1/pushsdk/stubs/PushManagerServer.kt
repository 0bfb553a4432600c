/*
 * A test HTTP server on a free localhost port. GET /config/<appId>/category/<number> answers the
 * categories set for that app id, or 404. POST /event and /events keep valid JSON bodies and
 * answer 200, or 400 when the body is invalid, and every other request gets 404.
 */
package cx.d1.pushsdk.stubs

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import cx.d1.pushsdk.data.model.D1PushSdkCategoriesResponse
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the D1 push manager server, which can't be had here: an HTTP server on localhost
 * that keeps the events posted to /event and /events and serves the categories its caller set.
 */
class PushManagerServer {

    /** One request as received: its path and its JSON body. */
    data class Received(val path: String, val body: JsonElement)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val categories = ConcurrentHashMap<String, D1PushSdkCategoriesResponse>()
    private val received = CopyOnWriteArrayList<Received>()

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun setCategories(appId: String, response: D1PushSdkCategoriesResponse) {
        categories[appId] = response
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /** What was received so far, in order, after waiting up to timeoutMillis for count requests. */
    fun received(count: Int = 0, timeoutMillis: Long = 5000): List<Received> {
        val end = System.currentTimeMillis() + timeoutMillis
        while (received.size < count && System.currentTimeMillis() < end) Thread.sleep(20)
        return received.toList()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val config = Regex("/config/([^/]+)/category/\\d+").matchEntire(path)
        when {
            exchange.requestMethod == "GET" && config != null ->
                categories[config.groupValues[1]]?.let { answer(exchange, 200, Gson().toJson(it)) }
                    ?: answer(exchange, 404)
            exchange.requestMethod == "POST" && (path == "/event" || path == "/events") -> {
                val body = runCatching {
                    JsonParser.parseString(exchange.requestBody.reader().readText())
                }.getOrNull()
                val valid = if (path == "/event") body?.isJsonObject == true
                else body?.isJsonArray == true && body.asJsonArray.all { it.isJsonObject }
                if (valid) received.add(Received(path, body!!))
                answer(exchange, if (valid) 200 else 400)
            }
            else -> answer(exchange, 404)
        }
    }

    private fun answer(exchange: HttpExchange, status: Int, body: String = "") {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }
}
