/*
 * Builds the Google OAuth sign-in URL for a PKCE login and swaps an authorization code or a
 * refresh token for tokens. authorizeUrl makes the browser URL that carries the S256 code
 * challenge. exchangeCode and refresh each build a form and pass it to postToken, which posts it
 * URL-encoded and turns the JSON answer into DropboxAuthTokens. Failures come back as a
 * DropboxAuthTokens with error set, not as exceptions. The verifier given to exchangeCode must be
 * the one whose challenge went into authorizeUrl.
 */
package com.draroren.librarian.domain.auth

import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.util.UserErrors
import com.draroren.librarian.util.googleUrl
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Minimal Google OAuth PKCE flow for Drive.
 */
object GooglePkce {

    private val json = Json { ignoreUnknownKeys = true }

    fun authorizeUrl(
        clientId: String,
        redirectUri: String,
        state: String,
        codeChallenge: String,
        scopes: List<String> = GOOGLE_DRIVE_SCOPES
    ): String {
        // Scopes are joined with spaces and the whole string is encoded once as a single scope
        // value, so the three defaults become one parameter.
        val scope = scopes.joinToString(" ")
        // Offline access with a forced consent prompt is requested so the token answer can include
        // a refresh token for later calls to refresh.
        return googleUrl("https://accounts.google.com/o/oauth2/v2/auth") +
            "?response_type=code" +
            "&access_type=offline" +
            "&prompt=consent" +
            "&client_id=${clientId.encodeQueryValue()}" +
            "&redirect_uri=${redirectUri.encodeQueryValue()}" +
            "&scope=${scope.encodeQueryValue()}" +
            "&state=${state.encodeQueryValue()}" +
            "&code_challenge=${codeChallenge.encodeQueryValue()}" +
            "&code_challenge_method=S256"
    }

    suspend fun exchangeCode(
        httpClient: HttpClient,
        clientId: String,
        code: String,
        codeVerifier: String,
        redirectUri: String
    ): DropboxAuthTokens {
        return postToken(
            httpClient,
            listOf(
                "grant_type" to "authorization_code",
                "code" to code,
                "client_id" to clientId,
                "code_verifier" to codeVerifier,
                "redirect_uri" to redirectUri
            )
        )
    }

    suspend fun refresh(
        httpClient: HttpClient,
        clientId: String,
        refreshToken: String
    ): DropboxAuthTokens {
        return postToken(
            httpClient,
            listOf(
                "grant_type" to "refresh_token",
                "refresh_token" to refreshToken,
                "client_id" to clientId
            )
        )
    }

    private suspend fun postToken(
        httpClient: HttpClient,
        form: List<Pair<String, String>>
    ): DropboxAuthTokens {
        return try {
            val response = httpClient.post(GOOGLE_TOKEN_URL) {
                header(HttpHeaders.ContentType, ContentType.Application.FormUrlEncoded.toString())
                // Each key and value is encoded on its own before joining with "=" and "&", so a
                // code or token that contains those characters stays intact.
                setBody(form.joinToString("&") { (k, v) -> "${k.encodeQueryValue()}=${v.encodeQueryValue()}" })
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                // The JSON "error" field is preferred, and otherwise the status is used, giving
                // for example "HTTP 400".
                return DropboxAuthTokens(error = errorFrom(body) ?: "HTTP ${response.status.value}")
            }
            val root = json.parseToJsonElement(body) as? JsonObject
            val access = root?.get("access_token")?.jsonPrimitive?.contentOrNull.orEmpty()
            val refresh = root?.get("refresh_token")?.jsonPrimitive?.contentOrNull.orEmpty()
            // A missing or non-numeric expires_in gives null here.
            val expiresInSec = root?.get("expires_in")?.jsonPrimitive?.longOrNull
            if (access.isBlank()) {
                return DropboxAuthTokens(error = "Google returned no access token")
            }
            // For example, with expires_in 3600 at time T, expiresAt is T + 3,600,000 ms; without
            // expires_in it is 0.
            val expiresAt = expiresInSec?.let { PlatformTime.currentTimeMillis() + it * 1000 } ?: 0L
            // The id_token (asked for with the email scope) names the signed-in account: its
            // payload is the middle, base64url part.
            val idToken = root?.get("id_token")?.jsonPrimitive?.contentOrNull?.split('.')?.getOrNull(1)
            // A payload that fails to decode or parse throws, and the catch below turns the whole
            // call into an error result, dropping the tokens read above.
            val email = idToken?.let { json.parseToJsonElement(Base64.getUrlDecoder().decode(it).decodeToString()) as? JsonObject }
                ?.get("email")?.jsonPrimitive?.contentOrNull.orEmpty()
            DropboxAuthTokens(access, refresh, expiresAt, email = email)
        } catch (e: Exception) {
            // Network, parsing and decoding exceptions all end here as an error message.
            DropboxAuthTokens(error = UserErrors.message(e))
        }
    }

    /**
     * Returns null when the body is not a JSON object or has no "error" string, so the caller
     * falls back to the status code.
     */
    private fun errorFrom(body: String): String? = try {
        val root = json.parseToJsonElement(body) as? JsonObject
        root?.get("error")?.jsonPrimitive?.contentOrNull
    } catch (_: Throwable) {
        null
    }
}

/**
 * This is a getter, so googleUrl is called again on every read.
 */
val GOOGLE_TOKEN_URL: String get() = googleUrl("https://oauth2.googleapis.com/token")

const val GOOGLE_DRIVE_READONLY_SCOPE = "https://www.googleapis.com/auth/drive.readonly"

const val GOOGLE_DRIVE_FILE_SCOPE = "https://www.googleapis.com/auth/drive.file"

/**
 * Default scopes for authorizeUrl, joined in this order. "email" makes the token answer carry an
 * id_token naming the account.
 */
val GOOGLE_DRIVE_SCOPES = listOf(GOOGLE_DRIVE_READONLY_SCOPE, GOOGLE_DRIVE_FILE_SCOPE, "email")
