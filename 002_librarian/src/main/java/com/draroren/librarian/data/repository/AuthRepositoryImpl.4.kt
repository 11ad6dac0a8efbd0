package com.draroren.librarian.data.repository

import com.draroren.librarian.data.remote.dto.ForgotPasswordRequest
import com.draroren.librarian.data.remote.dto.MessageResponse
import com.draroren.librarian.util.ClientException
import com.draroren.librarian.util.NetworkResult
import com.draroren.librarian.util.extractFirstValidationError
import com.draroren.librarian.util.safeNetworkCall
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

class AuthRepositoryImpl(
    private val httpClient: HttpClient
) : AuthRepository {

    /**
     * Posts the password reset request, checks the reply and maps the
     * outcome to a message or an error.
     */
    override suspend fun requestPasswordReset(
        request: ForgotPasswordRequest,
        baseUrlOverride: String?
    ): MessageResponse {
        return when (
            val result = safeNetworkCall("Request Password Reset") {
                val response: HttpResponse = httpClient.post(
                    "${authBaseUrl(baseUrlOverride)}/auth/forgot-password"
                ) {
                    contentType(ContentType.Application.Json)
                    setBody(request)
                }
                // Any status outside 2xx, including 3xx, becomes a ClientException, so the
                // MessageResponse parse below runs only on success replies.
                if (response.status.value !in 200..299) {
                    // Read as raw text because an error body need not match MessageResponse;
                    // without a validation error in it, the fixed fallback message is used.
                    val body = response.bodyAsText()
                    throw ClientException(
                        response.status,
                        extractFirstValidationError(body)
                            ?: "Failed to request password reset"
                    )
                }
                response.body<MessageResponse>()
            }
        ) {
            is NetworkResult.Success -> result.data
            is NetworkResult.Error -> {
                Napier.e(result.logMessage, tag = "AuthRepo")
                // Logged, then rethrown, so callers never receive a MessageResponse for a failed
                // request.
                throw result.exception
            }
        }
    }

}
