/*
 * Tests password sign-in and library listing for the Audiobookshelf and Jellyfin backends against
 * LocalServer routes that imitate each service. Each route handler checks the request itself: the
 * password in the JSON body or the token in the Authorization header. It answers 200 with fixed
 * JSON or 401 with an empty object, so wrong credentials produce a failure. Each test signs in
 * first with an empty-token config, then builds a second backend from the returned token and lists
 * libraries through it.
 */
package com.draroren.librarian.backends

import com.draroren.librarian.domain.backend.AudiobookshelfConfig
import com.draroren.librarian.domain.backend.JellyfinConfig
import com.draroren.librarian.domain.backend.audiobookshelf.AudiobookshelfBackend
import com.draroren.librarian.domain.backend.jellyfin.JellyfinBackend
import com.sun.net.httpserver.HttpExchange
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** Sign-in and library listing of the Audiobookshelf and Jellyfin backends against a local server. */
class ServerBackendsTest {
    /**
     * One CIO client is used by the sign-in backend and the signed-in backend of both tests.
     */
    private val httpClient = HttpClient(CIO)

    @Test
    fun audiobookshelfSignsInAndListsLibraries() = runBlocking {
        LocalServer(
            mapOf(
                "/login" to { ex: HttpExchange ->
                    if ("\"password\":\"secret\"" in ex.bodyText()) 200 to """{"user":{"id":"u1","token":"abs-token"}}"""
                    else 401 to "{}"
                },
                "/api/libraries" to { ex: HttpExchange ->
                    if (ex.requestHeaders.getFirst("Authorization") == "Bearer abs-token") {
                        // This listing is returned only when the request sends the token that
                        // /login handed out, as a Bearer header.
                        200 to """{"libraries":[{"id":"lib-1","name":"Audiobooks","mediaType":"book"}]}"""
                    } else 401 to "{}"
                },
            )
        ).use { server ->
            val signIn = AudiobookshelfBackend(AudiobookshelfConfig(serverUrl = server.url + "/", apiToken = ""), httpClient)
            // This sign-in config has an empty apiToken. The password route alone supplies the
            // token.
            val token = signIn.loginWithPassword("reader", "secret").getOrThrow()
            assertEquals("abs-token", token)
            // With a wrong password, /login answers 401, which must come back as a failed Result
            // and not as a thrown exception.
            assertTrue(signIn.loginWithPassword("reader", "wrong").isFailure)

            // A new backend built with the returned token is what lets the Bearer check in the
            // libraries route pass.
            val backend = AudiobookshelfBackend(AudiobookshelfConfig(serverUrl = server.url, apiToken = token), httpClient)
            assertEquals(listOf("lib-1" to "Audiobooks"), backend.getLibraries().getOrThrow().map { it.id to it.name })
            // A successful testConnection is expected to leave isConnected set to true.
            assertTrue(backend.testConnection().isSuccess)
            assertTrue(backend.isConnected.value)
        }
    }

    @Test
    fun jellyfinSignsInAndListsLibraries() = runBlocking {
        LocalServer(
            mapOf(
                "/Users/AuthenticateByName" to { ex: HttpExchange ->
                    val auth = ex.requestHeaders.getFirst("Authorization").orEmpty()
                    // A sign-in passes only if it carries an Authorization header starting with
                    // "MediaBrowser " and a body whose password field is Pw.
                    if (auth.startsWith("MediaBrowser ") && "\"Pw\":\"secret\"" in ex.bodyText()) {
                        // The reply's AccessToken and User.Id are what the sign-in result must
                        // carry.
                        200 to """{"User":{"Id":"user-1","Name":"reader"},"AccessToken":"jf-token","ServerId":"s"}"""
                    } else 401 to "{}"
                },
                "/Users/user-1/Views" to { ex: HttpExchange ->
                    if ("Token=\"jf-token\"" in ex.requestHeaders.getFirst("Authorization").orEmpty()) {
                        // The reply includes a music view, and the assertion below expects it
                        // back. So getLibraries returns every view here, whatever its
                        // CollectionType.
                        200 to """{"Items":[{"Id":"view-1","Name":"Audiobooks","CollectionType":"books"},
                            {"Id":"view-2","Name":"Music","CollectionType":"music"}],"TotalRecordCount":2}"""
                    } else 401 to "{}"
                },
            )
        ).use { server ->
            val signIn = JellyfinBackend(JellyfinConfig(serverUrl = server.url, accessToken = "", userId = ""), httpClient)
            // getOrThrow makes any sign-in failure end the test right here, with the cause
            // attached.
            val auth = signIn.loginWithPassword("reader", "secret").getOrThrow()
            assertEquals("jf-token" to "user-1", auth.accessToken to auth.userId)

            // The userId from sign-in builds the /Users/user-1/Views path. The access token must
            // then appear as Token="jf-token" in the Authorization header.
            val backend = JellyfinBackend(
                JellyfinConfig(serverUrl = server.url, accessToken = auth.accessToken, userId = auth.userId),
                httpClient,
            )
            assertEquals(
                listOf("view-1" to "Audiobooks", "view-2" to "Music"),
                backend.getLibraries().getOrThrow().map { it.id to it.name },
            )
        }
    }
}
