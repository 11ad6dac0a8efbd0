package com.draroren.librarian.backends

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** A JDK HTTP server on a free loopback port that plays the remote side of a test. */
class LocalServer(routes: Map<String, (HttpExchange) -> Pair<Int, String>>) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        routes.forEach { (path, handler) ->
            createContext(path) { ex ->
                val (status, body) = handler(ex)
                val bytes = body.toByteArray()
                ex.responseHeaders.add("Content-Type", "application/json")
                ex.sendResponseHeaders(status, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
        }
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}

fun HttpExchange.bodyText(): String = requestBody.readBytes().decodeToString()
