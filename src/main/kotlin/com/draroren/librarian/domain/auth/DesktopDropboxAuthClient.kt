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
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlin.text.Charsets

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class DesktopDropboxAuthClient(
	private val httpClient: HttpClient,
) : DropboxAuthClient {
	private val config = DesktopConfig()

	/**
	 * A blank client id also makes signIn return an error without starting anything.
	 */
	override fun isAvailable(): Boolean = config.dropboxClientId.isNotBlank()

	/**
	 * Redirects arrive through the loopback server inside signIn, so there is nothing to handle
	 * here.
	 */
	override fun handleRedirect(url: String) = Unit

	override suspend fun signIn(platformContext: Any?): DropboxAuthTokens {
		val clientId = config.dropboxClientId.trim()
		if (clientId.isBlank()) {
			return DropboxAuthTokens(error = "Dropbox sign-in is not configured on this build")
		}

		return withContext(Dispatchers.IO) {
			// These are held outside try so the outer finally can release whatever was created
			// before a failure.
			var server: HttpServer? = null
			var executor: ExecutorService? = null
			try {
				val verifier = generateRandomUrlSafe()
				val state = generateRandomUrlSafe()

				// Loopback server that receives the OAuth redirect from the browser.
				val httpServer = HttpServer.create(InetSocketAddress("127.0.0.1", PORT), 0)
				server = httpServer

				val codeDeferred = CompletableDeferred<String>()
				httpServer.createContext("/auth/dropbox") { exchange ->
					val queryParams = DropboxPkce.parseRedirect("http://localhost:$PORT/auth/dropbox?${exchange.requestURI.rawQuery ?: ""}")
					val code = queryParams.code
					// The state check ignores redirects not tied to this attempt, and the
					// isCompleted check keeps the first code if the browser calls again.
					if (code != null && queryParams.state == state && !codeDeferred.isCompleted) {
						codeDeferred.complete(code)
					}

					val htmlBody =
						"""
                        <html>
                          <body style="font-family: sans-serif; display: flex; flex-direction: column; align-items: center; justify-content: center; height: 100vh; margin: 0; background-color: #f4f4f9;">
                            <h2>Librarian</h2>
                            <p>${if (code != null && queryParams.state == state) "Dropbox sign-in complete! You can close this window." else "Dropbox sign-in did not complete. Return to the app."}</p>
                          </body>
                        </html>
                    """.trimIndent()

					exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
					// The header's Content-Length uses the byte count, which can exceed the
					// character count for non-ASCII text.
					val responseBytes = htmlBody.toByteArray()
					exchange.sendResponseHeaders(200, responseBytes.size.toLong())
					exchange.responseBody.use { it.write(responseBytes) }
				}

				executor = Executors.newSingleThreadExecutor()
				httpServer.executor = executor
				httpServer.start()

				val codeChallenge = generateCodeChallenge(verifier)
				val authUrl =
					DropboxPkce.authorizeUrl(
						clientId = clientId,
						redirectUri = REDIRECT_URI,
						state = state,
						codeChallenge = codeChallenge,
					)

				if (!Desktop.isDesktopSupported()) {
					DropboxAuthTokens(error = "This desktop cannot open a browser for Dropbox sign-in")
				} else {
					Desktop.getDesktop().browse(URI(authUrl))
					val code =
						try {
							// The limit is 5 minutes, which is 300000 ms.
							withTimeout(TimeUnit.MINUTES.toMillis(5)) { codeDeferred.await() }
						} catch (e: Exception) {
							// Any exception raised while waiting is reported with this timeout
							// message.
							return@withContext DropboxAuthTokens(error = "Dropbox sign-in timed out")
						} finally {
							// The port is freed before the token exchange, and nulling server
							// stops the outer finally from stopping it again.
							httpServer.stop(0)
							server = null
						}
					DropboxPkce.exchangeCode(
						httpClient = httpClient,
						clientId = clientId,
						code = code,
						codeVerifier = verifier,
						redirectUri = REDIRECT_URI,
					)
				}
			} catch (e: Exception) {
				Napier.e("$TAG: signIn failed", e)
				DropboxAuthTokens(error = e.message ?: "Dropbox sign-in failed")
			} finally {
				server?.stop(0)
				executor?.shutdown()
			}
		}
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
	 * The S256 challenge is the SHA-256 of the ASCII verifier in unpadded base64url, 43 characters
	 * for the 32-byte digest.
	 */
	private fun generateCodeChallenge(verifier: String): String {
		val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
		return Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
	}

	companion object {
		private const val TAG = "DesktopDropboxAuthClient"
		private const val PORT = 8181
		/**
		 * The port and path match the server context, and the same value goes to both the
		 * authorize and exchange calls.
		 */
		private const val REDIRECT_URI = "http://localhost:$PORT/auth/dropbox"
	}
}
