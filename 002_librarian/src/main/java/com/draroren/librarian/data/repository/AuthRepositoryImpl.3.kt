package com.draroren.librarian.data.repository

import com.draroren.librarian.data.remote.dto.AuthResponse
import com.draroren.librarian.data.remote.dto.DiscordLoginRequest
import com.draroren.librarian.util.ClientException
import com.draroren.librarian.util.NetworkResult
import com.draroren.librarian.util.safeNetworkCall
import com.draroren.librarian.util.toApiException
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType

/**
 * Implementation of [AuthRepository] using Ktor HTTP client.
 *
 * Provides detailed error handling and logging for authentication-specific issues.
 *
 * @property httpClient Ktor HTTP client for making API requests
 */
class AuthRepositoryImpl(private val httpClient: HttpClient) : AuthRepository {
    private companion object

    /**
     * Returns the parsed response only for a 2xx status. Every other outcome reaches the caller as
     * a thrown exception, never as a returned value.
     */
    override suspend fun loginWithDiscord(request: DiscordLoginRequest, baseUrlOverride: String?): AuthResponse {
        val result = safeNetworkCall(
            operationName = "Discord Login",
        ) {
            val response: HttpResponse = httpClient.post("${authBaseUrl(baseUrlOverride)}/auth/discord") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            Napier.d("Discord login response: ${response.status}", tag = "AuthRepositoryImpl")

            // Special handling for 404 - endpoint not yet implemented
            if (response.status.value == 404) {
                // This check must stay ahead of the 2xx range check. A 404 also falls outside
                // 200..299 and would otherwise be mapped by toApiException instead of this
                // ClientException.
                Napier.w("Discord Sign-In endpoint not found (404)", tag = "AuthRepositoryImpl")
                throw ClientException(
                    statusCode = HttpStatusCode.NotFound,
                    message = "Discord Sign-In is not yet supported by the backend.",
                )
            }

            // Use centralized error handling for all other responses
            if (response.status.value !in 200..299) {
                Napier.e("Discord login failed: ${response.status.value}", tag = "AuthRepositoryImpl")
                throw response.toApiException()
            }

            // The body is read only after a 2xx status, so AuthResponse is never parsed from an
            // error payload.
            response.body<AuthResponse>()
        }

        return when (result) {
            is NetworkResult.Success -> result.data
            is NetworkResult.Error -> {
                // The error is logged here before it is rethrown to the caller.
                Napier.e(result.logMessage, tag = "AuthRepositoryImpl")
                throw result.exception
            }
        }
    }

}
