/*
 * Signs a desktop user in with Google by sending the browser to the authorize page and catching
 * the redirect on a short-lived loopback server. The server's handler thread and the waiting
 * coroutine share one CompletableDeferred, which hands the callback query parameters from one to
 * the other. signIn then runs the PKCE, query-parsing, token-exchange and JWT-decoding helpers in
 * that order. Every failure becomes a GoogleSignInResult carrying an error message instead of an
 * exception. TokenManager is written only after a fully successful sign-in, and signOut,
 * getCurrentUser and isSignedIn just clear or read what it holds.
 */
package com.draroren.librarian.domain.auth

import com.draroren.librarian.util.DesktopConfig
import com.draroren.librarian.util.googleUrl
import com.sun.net.httpserver.HttpServer
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.formUrlEncode
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.awt.Desktop
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Desktop Google Sign-In using OAuth 2.0 + PKCE (desktop-friendly flow).
 *
 * Flow:
 * - Start a local HTTP server on 127.0.0.1:<random port> and register redirect_uri
 * - Open default browser to Google OAuth authorize URL with PKCE
 * - Receive authorization code on /oauth/callback
 * - Exchange code for tokens (id_token)
 * - Decode id_token claims (sub/email/name/picture)
 * - Persist id_token + basic profile via TokenManager
 */
class DesktopGoogleAuthClient(
    private val tokenManager: TokenManager
) : GoogleAuthClient {
    /**
     * Holds the Google client id, which signIn reads and trims on each call.
     */
    private val config = DesktopConfig()

    /**
     * Shared by the HTTP client and both parsers; ignoreUnknownKeys lets the token response and
     * JWT payload carry fields that are never read.
     */
    internal val json =
        Json {
            ignoreUnknownKeys = true
        }

    /**
     * One client per instance, reused for every token exchange; exchangeCodeForTokens still parses
     * the body text itself with the same json instance.
     */
    private val httpClient = HttpClient(CIO) {
        install(ContentNegotiation) {
            json(json)
        }
    }

    /**
     * The verifier stays in memory and is sent only to the token endpoint, while the challenge
     * goes into the browser URL.
     */
    data class Pkce(
        val codeVerifier: String,
        val codeChallenge: String
    )

    /**
     * Errors are reported in the result, not thrown: anything raised inside the IO block is caught
     * at the end and turned into an error result.
     */
    override suspend fun signIn(platformContext: Any?): GoogleSignInResult {
        val clientId = config.googleClientId.trim()
        /**
         * A blank id returns before any server is started or browser opened.
         */
        if (clientId.isBlank()) {
            return GoogleSignInResult(
                idToken = null,
                googleId = null,
                user = null,
                error = "Google Sign-In is not configured (missing client id)"
            )
        }

        return withContext(Dispatchers.IO) {
            try {
                val pkce = createPkce()
                val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
                // Completed on the server's handler thread and awaited by this coroutine.
                val codeDeferred = CompletableDeferred<Map<String, String>>()

                server.createContext("/oauth/callback") { exchange ->
                    val query = exchange.requestURI.rawQuery ?: ""
                    val params = parseQueryParams(query)
                    // Only the first callback's parameters count; a later hit still gets the page
                    // but cannot change the result.
                    if (!codeDeferred.isCompleted) {
                        codeDeferred.complete(params)
                    }

                    val body =
                        """
                        <html>
                          <body>
                            <h2>Librarian</h2>
                            <p>You can close this window and return to the app.</p>
                          </body>
                        </html>
                        """.trimIndent()
                    exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
                    val bytes = body.toByteArray(Charsets.UTF_8)
                    // The length is the UTF-8 byte count, which is what the header needs, not the
                    // character count.
                    exchange.sendResponseHeaders(200, bytes.size.toLong())
                    exchange.responseBody.use { os -> os.write(bytes) }
                }
                // A single thread serves requests one at a time; it must be shut down together
                // with the server on every exit.
                val executor = Executors.newSingleThreadExecutor()
                server.executor = executor
                server.start()

                val port = server.address.port
                // Built from the port actually bound; the identical string must be sent again in
                // the token exchange.
                val redirectUri = "http://127.0.0.1:$port/oauth/callback"

                val authUrl =
                    buildString {
                        append(googleUrl("https://accounts.google.com/o/oauth2/v2/auth"))
                        append("?")
                        append("client_id=").append(encodeUrlParam(clientId))
                        append("&redirect_uri=").append(encodeUrlParam(redirectUri))
                        append("&response_type=code")
                        // URLEncoder turns spaces into '+', so the scope becomes
                        // "openid+email+profile".
                        append("&scope=").append(encodeUrlParam("openid email profile"))
                        append("&code_challenge=").append(encodeUrlParam(pkce.codeChallenge))
                        append("&code_challenge_method=S256")
                        append("&prompt=select_account")
                    }

                // Checked before browse so the server is stopped and an error returned without
                // relying on an exception.
                if (!Desktop.isDesktopSupported()) {
                    server.stop(0)
                    executor.shutdown()
                    return@withContext GoogleSignInResult(
                        idToken = null,
                        googleId = null,
                        user = null,
                        error = "Desktop cannot open a browser for Google Sign-In"
                    )
                }
                val callbackParams =
                    try {
                        Desktop.getDesktop().browse(URI(authUrl))
                        // 2 minutes is 120000 ms; on expiry the TimeoutCancellationException is an
                        // Exception, so the outer catch returns it as an error result.
                        withTimeout(TimeUnit.MINUTES.toMillis(2)) {
                            codeDeferred.await()
                        }
                    } finally {
                        // Stops the loopback server and its executor on every path out of the
                        // browser launch and the wait: browse failure, code received, timeout or
                        // cancellation.
                        server.stop(0)
                        executor.shutdown()
                    }

                // Checked before the code, so a refused consent reports Google's error value, for
                // example "Sign-in error: access_denied".
                val callbackError = callbackParams["error"]
                if (!callbackError.isNullOrBlank()) {
                    return@withContext GoogleSignInResult(
                        idToken = null,
                        googleId = null,
                        user = null,
                        error = "Sign-in error: $callbackError"
                    )
                }
                val code = callbackParams["code"]
                if (code.isNullOrBlank()) {
                    return@withContext GoogleSignInResult(
                        idToken = null,
                        googleId = null,
                        user = null,
                        error = "Sign-in failed: missing authorization code"
                    )
                }

                // A non-2xx reply throws inside this call and ends up in the outer catch.
                val tokenResponse =
                    exchangeCodeForTokens(
                        clientId = clientId,
                        code = code,
                        codeVerifier = pkce.codeVerifier,
                        redirectUri = redirectUri
                    )

                val idToken = tokenResponse.idToken
                if (idToken.isNullOrBlank()) {
                    return@withContext GoogleSignInResult(
                        idToken = null,
                        googleId = null,
                        user = null,
                        error = "Sign-in failed: missing id_token"
                    )
                }

                // A malformed token yields an empty object, which leaves googleId and email null
                // and takes the missing-claims branch below.
                val claims = parseJwtClaims(idToken)
                // A claim that is an object or array makes jsonPrimitive throw, which the outer
                // catch turns into an error result.
                val googleId = claims["sub"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
                val email = claims["email"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
                val name = claims["name"]?.jsonPrimitive?.content.orEmpty()
                val picture = claims["picture"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }

                // Returns the token and any subject found, but nothing has been persisted at this
                // point.
                if (googleId == null || email == null) {
                    return@withContext GoogleSignInResult(
                        idToken = idToken,
                        googleId = googleId,
                        user = null,
                        error = "Sign-in failed: missing required user claims"
                    )
                }

                val user =
                    User(
                        id = googleId,
                        email = email,
                        name = name,
                        photoUrl = picture
                    )

                // Persistence happens only after every check has passed; the role is null because
                // the id token carries none.
                tokenManager.saveToken(idToken)
                tokenManager.saveUserProfile(userId = googleId, email = email, name = name, role = null)

                GoogleSignInResult(
                    idToken = idToken,
                    googleId = googleId,
                    user = user,
                    error = null
                )
            } catch (e: Exception) {
                Napier.e("DesktopGoogleAuthClient: signIn failed", e)
                val message = e.message ?: "Google Sign-In failed"
                GoogleSignInResult(
                    idToken = null,
                    googleId = null,
                    user = null,
                    error = message
                )
            }
        }
    }

    /**
     * Clears both stored items, so isSignedIn and getCurrentUser see no session afterwards.
     */
    override suspend fun signOut() {
        tokenManager.deleteToken()
        tokenManager.deleteUserProfile()
    }

    override suspend fun getCurrentUser(): User? {
        // Built purely from the cached profile with no network call; a profile without an email
        // counts as no user.
        val cached = tokenManager.getUserProfile() ?: return null
        val id = cached.id
        val email = cached.email ?: return null
        val name = cached.name.orEmpty()
        return User(
            id = id,
            email = email,
            name = name,
            photoUrl = null,
            role = cached.role
        )
    }

    override suspend fun isSignedIn(): Boolean = tokenManager.hasValidToken()

    /**
     * 32 random bytes encode to 43 base64url characters without padding; the challenge is the
     * SHA-256 of those ASCII characters, also 32 bytes and 43 characters.
     */
    internal fun createPkce(): Pkce {
        val random = ByteArray(32)
        SecureRandom().nextBytes(random)
        val verifier = Base64.getUrlEncoder().withoutPadding().encodeToString(random)
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
        val challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
        return Pkce(codeVerifier = verifier, codeChallenge = challenge)
    }

    /**
     * Example: "code=4%2Fab&scope=email+profile" gives code="4/ab" and scope="email profile"; with
     * a duplicate key the last pair wins in toMap.
     */
    internal fun parseQueryParams(query: String): Map<String, String> {
        if (query.isBlank()) return emptyMap()
        return query
            .split("&")
            .mapNotNull { part ->
                val idx = part.indexOf('=')
                // Drops parts with no '=' or an empty key, such as "flag" or "=x".
                if (idx <= 0) return@mapNotNull null
                val key = urlDecode(part.substring(0, idx))
                val value = urlDecode(part.substring(idx + 1))
                key to value
            }.toMap()
    }

    /**
     * Decodes '+' as a space as well as percent escapes.
     */
    private fun urlDecode(value: String): String = URLDecoder.decode(value, "UTF-8")

    private fun encodeUrlParam(value: String): String = URLEncoder.encode(value, "UTF-8")

    private data class TokenResponse(
        val idToken: String?
    )

    /**
     * Sends the same redirect URI and the PKCE verifier that match the earlier authorize request.
     */
    private suspend fun exchangeCodeForTokens(
        clientId: String,
        code: String,
        codeVerifier: String,
        redirectUri: String
    ): TokenResponse {
        val response =
            httpClient.post(googleUrl("https://oauth2.googleapis.com/token")) {
                contentType(ContentType.Application.FormUrlEncoded)
                setBody(
                    listOf(
                        "client_id" to clientId,
                        "code" to code,
                        "code_verifier" to codeVerifier,
                        "redirect_uri" to redirectUri,
                        "grant_type" to "authorization_code"
                    ).formUrlEncode()
                )
            }

        if (!response.status.isSuccess()) {
            val text = response.bodyAsText()
            // error() throws IllegalStateException with the status code and at most the first 200
            // characters of the body.
            error("Token exchange failed: HTTP ${response.status.value}: ${text.take(200)}")
        }

        val body = response.bodyAsText()
        val json =
            json
                .parseToJsonElement(body)
                .jsonObject
        // An absent id_token gives null, which signIn reports as a missing id_token.
        val idToken = json["id_token"]?.jsonPrimitive?.content
        return TokenResponse(idToken = idToken)
    }

    /**
     * Reads the payload, the second dot-separated segment, with the base64url decoder, which does
     * not require padding; any decode or parse failure, or a payload that is not an object, yields
     * an empty object.
     */
    internal fun parseJwtClaims(idToken: String): JsonObject =
        try {
            val parts = idToken.split(".")
            // For example, "abc" splits into one part and has no payload.
            if (parts.size < 2) {
                JsonObject(emptyMap())
            } else {
                val payload = Base64.getUrlDecoder().decode(parts[1])
                val payloadJson = payload.toString(Charsets.UTF_8)
                json
                    .parseToJsonElement(payloadJson)
                    .jsonObject
            }
        } catch (_: Exception) {
            JsonObject(emptyMap())
        }
}
