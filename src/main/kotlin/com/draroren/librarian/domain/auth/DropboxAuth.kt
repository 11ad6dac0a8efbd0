/*
 * Runs a Dropbox OAuth 2.0 authorization-code flow with PKCE. authorizeUrl builds the browser URL
 * from percent-encoded parameters; when the app redirect comes back, parseRedirect pulls out its
 * code and state. exchangeCode trades that code and the PKCE verifier for tokens, and refresh
 * later renews them. Both go through postToken, which posts a form-encoded body and maps the JSON
 * reply into DropboxAuthTokens. The token calls do not throw on network or HTTP errors; failures
 * come back as a result with error set.
 */
package com.draroren.librarian.domain.auth

import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.util.UserErrors
import com.draroren.librarian.util.dropboxUrl
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

internal val DROPBOX_AUTHORIZE_URL get() = dropboxUrl("https://www.dropbox.com/oauth2/authorize")
internal val DROPBOX_TOKEN_URL get() = dropboxUrl("https://api.dropbox.com/oauth2/token")
internal const val DROPBOX_APP_REDIRECT_URI = "draroren://auth/dropbox"

/**
 * Percent-encodes each UTF-8 byte except A-Z, a-z, 0-9, "-", "_", ".", "~"; e.g. "a b" becomes
 * "a%20b", never "+".
 */
internal fun String.encodeQueryValue(): String = buildString {
    // It works on UTF-8 bytes rather than characters, so "é" (bytes C3 A9) becomes "%C3%A9".
    this@encodeQueryValue.encodeToByteArray().forEach { byte ->
        val c = byte.toInt() and 0xFF
        if (
            c in 0x61..0x7A ||
            c in 0x41..0x5A ||
            c in 0x30..0x39 ||
            c == 0x2D ||
            c == 0x5F ||
            c == 0x2E ||
            c == 0x7E
        ) {
            append(c.toChar())
        } else {
            append('%')
            // toString(16) gives a single digit below 16, so padStart turns 0x0A into "0A" rather
            // than "A".
            append(c.toString(16).uppercase().padStart(2, '0'))
        }
    }
}

/**
 * It reverses query escaping by collecting raw bytes and decoding them as UTF-8 only at the end,
 * so "%C3%A9" becomes "é" and "+" becomes a space.
 */
private fun decodeQueryValue(value: String): String {
    val bytes = mutableListOf<Byte>()
    var index = 0
    while (index < value.length) {
        when {
            // A "%" without two valid hex digits after it is kept as a literal "%".
            value[index] == '%' && index + 2 < value.length -> {
                val parsed = value.substring(index + 1, index + 3).toIntOrNull(16)
                if (parsed != null) {
                    bytes.add(parsed.toByte())
                    index += 3
                } else {
                    bytes.add(value[index].code.toByte())
                    index++
                }
            }

            value[index] == '+' -> {
                bytes.add(' '.code.toByte())
                index++
            }

            else -> {
                // Plain characters are stored as their UTF-8 bytes so multibyte text mixed with
                // escapes decodes correctly.
                value[index].toString().encodeToByteArray().forEach { bytes.add(it) }
                index++
            }
        }
    }
    // Byte runs that are not valid UTF-8 become replacement characters instead of throwing.
    return bytes.toByteArray().decodeToString()
}

/** The code and state that the OAuth redirect carries in its query. */
data class DropboxRedirect(
    val code: String?,
    val state: String?,
)

/**
 * Dropbox OAuth 2.0 with PKCE: authorize URL, redirect parsing and the token calls.
 */
object DropboxPkce {

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Under PKCE S256, codeChallenge is derived from the verifier that must later be passed to
     * exchangeCode for the same login.
     */
    fun authorizeUrl(
        clientId: String,
        redirectUri: String,
        state: String,
        codeChallenge: String,
    ): String {
        // Offline access makes Dropbox issue a refresh token.
        return DROPBOX_AUTHORIZE_URL +
            "?response_type=code" +
            "&token_access_type=offline" +
            "&client_id=${clientId.encodeQueryValue()}" +
            "&redirect_uri=${redirectUri.encodeQueryValue()}" +
            "&state=${state.encodeQueryValue()}" +
            "&code_challenge=${codeChallenge.encodeQueryValue()}" +
            "&code_challenge_method=S256"
    }

    fun parseRedirect(url: String): DropboxRedirect {
        // Everything after the first "?" is treated as the query. A pair without "=" gets an empty
        // value, and a repeated key keeps its last value. A URL with no "?" yields an empty map,
        // so code and state are both null.
        val params = url.substringAfter('?', "").split('&').filter { it.isNotEmpty() }.associate {
            decodeQueryValue(it.substringBefore('=')) to decodeQueryValue(it.substringAfter('=', ""))
        }
        return DropboxRedirect(code = params["code"], state = params["state"])
    }

    suspend fun exchangeCode(
        httpClient: HttpClient,
        clientId: String,
        code: String,
        codeVerifier: String,
        redirectUri: String,
    ): DropboxAuthTokens = postToken(
        httpClient,
        listOf(
            "grant_type" to "authorization_code",
            "code" to code,
            "client_id" to clientId,
            "code_verifier" to codeVerifier,
            "redirect_uri" to redirectUri,
        ),
    )

    suspend fun refresh(
        httpClient: HttpClient,
        clientId: String,
        refreshToken: String,
    ): DropboxAuthTokens = postToken(
        httpClient,
        listOf(
            "grant_type" to "refresh_token",
            "refresh_token" to refreshToken,
            "client_id" to clientId,
        ),
    )

    private suspend fun postToken(httpClient: HttpClient, form: List<Pair<String, String>>): DropboxAuthTokens {
        return try {
            val response = httpClient.post(DROPBOX_TOKEN_URL) {
                header(HttpHeaders.ContentType, ContentType.Application.FormUrlEncoded.toString())
                setBody(form.joinToString("&") { (k, v) -> "${k.encodeQueryValue()}=${v.encodeQueryValue()}" })
            }
            // The body is parsed before the status check so that error replies can supply their
            // own message. A body that is not a JSON object leaves root null.
            val root = runCatching { json.parseToJsonElement(response.bodyAsText()) as? JsonObject }.getOrNull()
            if (!response.status.isSuccess()) {
                val error = root?.get("error_description")?.jsonPrimitive?.contentOrNull
                    ?: root?.get("error")?.jsonPrimitive?.contentOrNull
                // error_description is preferred over error. If neither is present, a 400 reply
                // becomes "HTTP 400".
                return DropboxAuthTokens(error = error ?: "HTTP ${response.status.value}")
            }
            val access = root?.get("access_token")?.jsonPrimitive?.contentOrNull.orEmpty()
            if (access.isBlank()) return DropboxAuthTokens(error = "Dropbox returned no access token")
            // A reply without refresh_token leaves it empty rather than failing.
            val refresh = root?.get("refresh_token")?.jsonPrimitive?.contentOrNull.orEmpty()
            // expires_in is in seconds from now, so 14400 becomes the current time plus 14,400,000
            // ms. If it is absent or not numeric, the value stays 0.
            val expiresAt = root?.get("expires_in")?.jsonPrimitive?.longOrNull
                ?.let { PlatformTime.currentTimeMillis() + it * 1000 } ?: 0L
            DropboxAuthTokens(access, refresh, expiresAt)
        } catch (e: Exception) {
            // Exceptions become an error result, so callers check isSuccess rather than catching.
            DropboxAuthTokens(error = UserErrors.message(e))
        }
    }
}
