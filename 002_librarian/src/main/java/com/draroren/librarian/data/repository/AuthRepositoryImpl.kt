package com.draroren.librarian.data.repository

import com.draroren.librarian.data.remote.dto.AuthResponse
import com.draroren.librarian.data.remote.dto.GoogleLoginRequest
import com.draroren.librarian.domain.auth.TokenManager
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.ClientException
import com.draroren.librarian.util.NetworkResult
import com.draroren.librarian.util.safeNetworkCall
import com.draroren.librarian.util.toApiException
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType

class AuthRepositoryImpl(
    private val httpClient: HttpClient,
    private val tokenManager: TokenManager,
    private val settingsManager: SettingsManager? = null
) : AuthRepository {

    private fun authBaseUrl(baseUrlOverride: String?): String {
        // A null override falls back to the shared base URL.
        val base = baseUrlOverride ?: ApiBaseUrl.get()
        // Trailing slashes are stripped so appending "/auth/google" never doubles the slash, e.g.
        // "host/v1/" becomes "host/v1".
        return base.trimEnd('/')
    }

    companion object {
        private const val TAG = "AuthRepositoryImpl"
        private const val LOGIN_PATH_SUFFIX = "login"
    }

    override suspend fun loginWithGoogle(
        request: GoogleLoginRequest,
        baseUrlOverride: String?
    ): AuthResponse {
        val result = safeNetworkCall("Google Login") {
            val response = httpClient.post("${authBaseUrl(baseUrlOverride)}/auth/google") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            Napier.d("Google login response: ${response.status}", tag = "AuthRepo")
            
            // A 404 is checked before the generic non-2xx branch so a missing endpoint gets its
            // own message instead of the generic API exception.
            if (response.status.value == 404) {
                Napier.w("Google Sign-In endpoint not found (404)", tag = "AuthRepo")
                throw ClientException(
                    HttpStatusCode.NotFound,
                    "Google Sign-In is not yet supported by the backend. Please use username/password authentication."
                )
            } else if (response.status.value !in 200..299) {
                Napier.e("Google login failed: ${response.status.value}", tag = "AuthRepo")
                throw response.toApiException()
            }
            // Reached only for 2xx statuses, since both branches above throw.
            response.body<AuthResponse>()
        }
        // Failures are logged and rethrown here, so callers get an exception, never a
        // NetworkResult.
        return when (result) {
            is NetworkResult.Success -> result.data
            is NetworkResult.Error -> {
                Napier.e(result.logMessage, tag = "AuthRepo")
                throw result.exception
            }
        }
    }
}
