package com.draroren.librarian.backends

import com.draroren.librarian.di.appModule
import com.draroren.librarian.di.desktopModule
import com.draroren.librarian.di.desktopSharedModule
import com.draroren.librarian.util.NetworkStatus
import com.draroren.librarian.util.NetworkStatusManager
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.Koin
import org.koin.core.context.startKoin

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

/**
 * Starts the app's container on a fresh [home] as main() does, with its single connectivity check
 * pointed at this machine (`-Dlibrarian.connectivityHost=127.0.0.1`), and waits until it reports online.
 */
fun startOnlineApp(home: File): Koin {
    System.setProperty("user.home", home.path)
    System.setProperty("librarian.connectivityHost", "127.0.0.1")
    val koin = startKoin { modules(appModule, desktopModule, desktopSharedModule) }.koin
    val network = koin.get<NetworkStatusManager>().apply { startMonitoring() }
    runBlocking { withTimeout(10_000) { network.networkStatus.first { it == NetworkStatus.CONNECTED } } }
    return koin
}
