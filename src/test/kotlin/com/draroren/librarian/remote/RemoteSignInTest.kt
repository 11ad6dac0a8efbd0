/*
 * Runs the sign-in view model and the book API against an HTTP server on a free loopback port, so
 * each test sees the exact requests the clients send. startServer points user.home at a new
 * temporary folder and ApiBaseUrl at the server before any test body runs. signedIn then builds
 * the clients, waits for start-up and sign-in, and returns a Session. The genre handler records
 * every Authorization header in bookCalls and answers 401 unless the header matches acceptedToken,
 * so a test can force the refresh path by changing that one field.
 */
package com.draroren.librarian.remote

import com.draroren.librarian.data.remote.AuthInterceptor
import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.repository.AuthRepositoryImpl
import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.domain.auth.DesktopGoogleAuthClient
import com.draroren.librarian.domain.auth.DesktopTokenManagerImpl
import com.draroren.librarian.domain.mapper.toDomainModel
import com.draroren.librarian.util.ApiBaseUrl
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json

/**
 * Sign-in, the bearer token on later calls, the 401 refresh and the book list, against a local
 * HTTP server that plays the DraroRen API.
 */
class RemoteSignInTest {
    private lateinit var server: HttpServer
    /**
     * Authorization header of each genre request, in arrival order, or null when it is absent. It
     * is a copy-on-write list because the server's handler thread appends while the test thread
     * reads.
     */
    private val bookCalls = CopyOnWriteArrayList<String?>()
    /**
     * Counts hits on the refresh route; the refresh test expects exactly one.
     */
    private val refreshCalls = AtomicInteger()

    /** The access token the server accepts on book calls. */
    @Volatile
    private var acceptedToken = "token-1"

    /**
     * Ignores extra fields in the replies below, so they cannot make decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val realHome = System.getProperty("user.home")

    @BeforeTest
    fun startServer() {
        // DesktopTokenManagerImpl keeps its file under user.home.
        System.setProperty("user.home", Files.createTempDirectory("remote-test").toString())
        // Port 0 takes any free port; the real port is read back into ApiBaseUrl once the server
        // has started.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/v1/login") { ex ->
            ex.reply(200, """{"id":7,"username":"reader","email":"reader@example.org","name":"Reader","role":"user",
                "jwt_token":"token-1","refresh_token":"refresh-1","must_change_password":false}""")
        }
        // Always grants token-2 and refresh-2, so after one refresh the stored tokens must equal
        // these values.
        server.createContext("/api/v1/auth/refresh") { ex ->
            refreshCalls.incrementAndGet()
            ex.reply(200, """{"jwt_token":"token-2","refresh_token":"refresh-2","expires_at":"2099-01-01T00:00:00Z"}""")
        }
        // Contexts match by path prefix, so any request path starting with this one reaches the
        // handler.
        server.createContext("/api/v1/genres/") { ex ->
            val auth = ex.requestHeaders.getFirst("Authorization")
            bookCalls += auth
            if (auth != "Bearer $acceptedToken") {
                ex.reply(401, """{"message":"Unauthenticated."}""")
            } else {
                // Two books and a one-page meta block; the decoding test checks their titles, ids
                // 11 and 12, and last_page 1.
                ex.reply(200, """{"genre":{"id":3,"name":"Fantasy"},"data":[
                    {"id":11,"title":"The Hobbit","author":["J. R. R. Tolkien"],"year":1937},
                    {"id":12,"title":"Dune","author":["Frank Herbert"],"year":1965}],
                    "meta":{"current_page":1,"per_page":24,"total":2,"last_page":1}}""")
            }
        }
        server.start()
        ApiBaseUrl.value = "http://127.0.0.1:${server.address.port}/api/v1"
    }

    @AfterTest
    fun stopServer() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0)
        System.setProperty("user.home", realHome)
    }

    /**
     * Sends the body with its exact byte length; use closes the response body, which ends the
     * exchange.
     */
    private fun com.sun.net.httpserver.HttpExchange.reply(status: Int, body: String) {
        val bytes = body.toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    private class Session(val viewModel: AuthViewModel, val tokens: DesktopTokenManagerImpl, val bookApi: BookApi)

    /** Wires the clients as the app does: a plain one for sign-in, one with AuthInterceptor for the API. */
    private fun signedIn(): Session = runBlocking {
        /**
         * A new token manager for each session, reading and writing under the temporary user.home
         * set in startServer.
         */
        val tokens = DesktopTokenManagerImpl()
        val plain = HttpClient(CIO) { install(ContentNegotiation) { json(json) } }
        val viewModel = AuthViewModel(DesktopGoogleAuthClient(tokens), AuthRepositoryImpl(plain, tokens), tokens)
        /**
         * This client carries AuthInterceptor bound to the same view model, so the refresh test
         * can expect a 401 here to be settled through that view model and its token store.
         */
        val authenticated = HttpClient(CIO) {
            install(ContentNegotiation) { json(json) }
            install(AuthInterceptor) { authViewModel = viewModel }
        }
        /**
         * Polls every 20 ms, first until initialising ends and then until sign-in sets
         * isAuthenticated; the 10 s limit covers both waits together.
         */
        withTimeout(10_000) {
            while (viewModel.state.value.isInitializing) delay(20)
            viewModel.signInWithEmailPassword("reader@example.org", "secret")
            while (!viewModel.state.value.isAuthenticated) delay(20)
        }
        Session(viewModel, tokens, BookApi(authenticated))
    }

    @Test
    fun signInStoresTheTokenAndSendsItOnTheNextCall() = runBlocking {
        val session = signedIn()
        assertEquals("token-1", session.tokens.getToken())

        session.bookApi.getGenreBooks("Fantasy").getOrThrow()

        assertEquals(listOf<String?>("Bearer token-1"), bookCalls)
    }

    @Test
    fun rejectedTokenIsRefreshedOnceAndTheCallRetried() = runBlocking {
        // Once acceptedToken moves to token-2, the first call with token-1 gets a 401. The
        // expected trace is one refresh, then a retry carrying token-2, with both new tokens
        // stored.
        val session = signedIn()
        acceptedToken = "token-2"

        val response = session.bookApi.getGenreBooks("Fantasy").getOrThrow()

        assertEquals(1, refreshCalls.get())
        assertEquals(listOf<String?>("Bearer token-1", "Bearer token-2"), bookCalls)
        assertEquals("token-2", session.tokens.getToken())
        assertEquals("refresh-2", session.tokens.getRefreshToken())
        assertEquals(2, response.data.size)
    }

    @Test
    fun bookListDecodesIntoTheBooksTheScreensShow() = runBlocking {
        val session = signedIn()

        val response = session.bookApi.getGenreBooks("Fantasy").getOrThrow()
        // Mapping keeps the server's order, so titles and ids compare as lists.
        val books = response.data.map { it.toDomainModel() }

        assertEquals(listOf("The Hobbit", "Dune"), books.map { it.title })
        assertEquals(listOf(11, 12), books.map { it.id })
        assertEquals(1, response.meta?.lastPage)
    }
}
