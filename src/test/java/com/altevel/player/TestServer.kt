/*
 * Runs an in-process JDK HttpServer on a free loopback port. Each request is parsed into a
 * Request, stored in arrival order, and answered by the route whose prefix best matches its path,
 * or by a 404. Tests register routes with on and read what the player sent with calls or requests.
 * Handlers run on the server's threads, so the request list is copy-on-write and the route map is
 * locked.
 */
package com.altevel.player

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/** A local HTTP server on 127.0.0.1 whose answers each test gives; it records every request. */
class TestServer : AutoCloseable {
    class Request(val method: String, val path: String, val authorization: String, val body: JSONObject)
    class Answer(val status: Int, val body: ByteArray)

    val requests = CopyOnWriteArrayList<Request>()
    private val routes = LinkedHashMap<String, (Request) -> Answer>()
    /**
     * Port 0 lets the system choose a free port, which endpoint reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val endpoint: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val request = Request(exchange.requestMethod, exchange.requestURI.path,
                exchange.requestHeaders.getFirst("Authorization").orEmpty(), runCatching { JSONObject(text) }.getOrElse { JSONObject() })
            requests += request
            // With routes /api and /api/player, a request to /api/player/heartbeat uses
            // /api/player.
            val route = synchronized(routes) { routes.entries.filter { request.path.startsWith(it.key) }.maxByOrNull { it.key.length }?.value }
            val answer = route?.invoke(request) ?: json(404, JSONObject().put("error", "Not found"))
            // -1 tells HttpServer there is no body; otherwise the exact length is sent.
            exchange.sendResponseHeaders(answer.status, if (answer.body.isEmpty()) -1 else answer.body.size.toLong())
            exchange.responseBody.use { it.write(answer.body) }
        }
        server.start()
    }

    /** Answers requests whose path starts with [prefix]; the longest matching prefix wins. */
    fun on(prefix: String, answer: (Request) -> Answer) = synchronized(routes) { routes.remove(prefix); routes[prefix] = answer }

    /**
     * Unlike routing, this matches the whole path exactly.
     */
    fun calls(path: String) = requests.filter { it.path == path }

    override fun close() = server.stop(0)

    companion object {
        fun json(status: Int, body: JSONObject) = Answer(status, body.toString().toByteArray())
        fun ok(body: JSONObject) = json(200, body)
    }
}
