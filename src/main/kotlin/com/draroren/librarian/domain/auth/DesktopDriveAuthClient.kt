/*
 * Runs a desktop OAuth 2.0 PKCE sign-in for Google Drive and returns a DropboxAuthTokens value
 * that holds either tokens or an error message. signIn creates a random verifier and state, starts
 * a loopback HTTP server on a free port, and opens the browser at the authorization URL. The
 * server's handler completes a deferred with the code. signIn waits up to five minutes for it,
 * stops the server, and exchanges the code and verifier for tokens. Every failure becomes an error
 * result rather than a thrown exception.
 */
package com.draroren.librarian.domain.auth

import com.draroren.librarian.util.DesktopConfig
import com.sun.net.httpserver.HttpServer
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import java.awt.Desktop
import java.net.InetSocketAddress
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Desktop-only Google Drive sign-in via OAuth 2.0 PKCE.
 */
class DesktopDriveAuthClient(
    private val httpClient: HttpClient,
) {

    private val config = DesktopConfig()

    /**
     * Opens the default browser for Google authorization, waits for the loopback redirect,
     * and returns tokens on success or a user-visible [error].
     *
     * Suspends until the user completes or the flow times out.
     */
    suspend fun signIn(): DropboxAuthTokens {
        val clientId = config.googleClientId.trim()
        // A blank or whitespace-only client id returns early, before any server or executor is
        // created.
        if (clientId.isBlank()) {
            return DropboxAuthTokens(error = "Google sign-in is not configured on this build")
        }

        // Starting the server and opening the browser block, so the whole flow runs on the IO
        // dispatcher.
        return withContext(Dispatchers.IO) {
            var server: HttpServer? = null
            // All callback requests run on this one thread, and the finally block always shuts it
            // down.
            val callbackExecutor = Executors.newSingleThreadExecutor()
            try {
                val verifier = generateRandomUrlSafe()
                val state = generateRandomUrlSafe()
                val callbackServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
                server = callbackServer
                val codeDeferred = CompletableDeferred<String>()

                callbackServer.createContext(CALLBACK_PATH) { exchange ->
                    val queryString = exchange.requestURI.rawQuery?.let { "?$it" } ?: ""
                    // The raw query is attached to a placeholder host so the redirect parser can
                    // read code and state.
                    val params = DropboxPkce.parseRedirect("http://localhost$queryString")
                    val code = params.code
                    // Only the first request that carries a code and the matching state completes
                    // the deferred. Later or mismatched requests still get a page but change
                    // nothing.
                    if (code != null && params.state == state && !codeDeferred.isCompleted) {
                        codeDeferred.complete(code)
                    }
                    val body = """
                        <html>
                          <body style="font-family: sans-serif; display: flex; flex-direction: column; align-items: center; justify-content: center; height: 100vh; margin: 0;">
                            <h2>Librarian</h2>
                            <p>${if (code != null && params.state == state) "Drive sign-in complete! You can close this window." else "Drive sign-in did not complete. Return to the app."}</p>
                          </body>
                        </html>
                    """.trimIndent()
                    exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
                    val bytes = body.toByteArray(Charsets.UTF_8)
                    // The declared length is the UTF-8 byte count, not the character count.
                    exchange.sendResponseHeaders(200, bytes.size.toLong())
                    exchange.responseBody.use { it.write(bytes) }
                }

                callbackServer.executor = callbackExecutor
                callbackServer.start()

                // The port can only be read after binding, because the OS assigned it.
                val port = callbackServer.address.port
                val redirectUri = "http://localhost:$port$CALLBACK_PATH"
                val authUrl = GooglePkce.authorizeUrl(
                    clientId = clientId,
                    redirectUri = redirectUri,
                    state = state,
                    codeChallenge = generateCodeChallenge(verifier),
                )

                // When no browser can be opened, the early return still passes through finally,
                // which stops the server.
                if (!Desktop.isDesktopSupported()) {
                    return@withContext DropboxAuthTokens(
                        error = "This desktop cannot open a browser for Google sign-in",
                    )
                }
                Desktop.getDesktop().browse(URI(authUrl))

                val code = try {
                    // 5 minutes is 300000 ms.
                    withTimeout(TimeUnit.MINUTES.toMillis(5)) { codeDeferred.await() }
                } catch (e: Exception) {
                    callbackServer.stop(0)
                    // Clearing the reference keeps finally from stopping the server a second time.
                    server = null
                    return@withContext DropboxAuthTokens(
                        error = "Google Drive sign-in timed out",
                    )
                }

                // The server stops before the token exchange, so no further callbacks are handled.
                callbackServer.stop(0)
                server = null

                GooglePkce.exchangeCode(
                    httpClient = httpClient,
                    clientId = clientId,
                    code = code,
                    codeVerifier = verifier,
                    redirectUri = redirectUri,
                )
            } catch (e: Exception) {
                // Exceptions from the server, the browser or the exchange are logged, and their
                // message becomes the error.
                Napier.e("DesktopDriveAuthClient: signIn failed", e)
                DropboxAuthTokens(error = e.message ?: "Google Drive sign-in failed")
            } finally {
                server?.stop(0)
                callbackExecutor.shutdown()
            }
        }
    }

    companion object {
        private const val TAG = "DesktopDriveAuthClient"
        private const val CALLBACK_PATH = "/oauth/drive-callback"
    }

    /**
     * 32 random bytes encode to 43 URL-safe characters without padding.
     */
    private fun generateRandomUrlSafe(): String {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    /**
     * S256 challenge: the SHA-256 of the ASCII verifier is 32 bytes, which base64url-encodes to 43
     * characters.
     */
    private fun generateCodeChallenge(verifier: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(verifier.toByteArray(Charsets.US_ASCII))
        return Base64.getUrlEncoder().withoutPadding().encodeToString(hash)
    }
}
