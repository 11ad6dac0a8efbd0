package com.draroren.librarian.data.repository

import com.draroren.librarian.data.remote.dto.MessageResponse
import com.draroren.librarian.data.remote.dto.ResetPasswordRequest
import com.draroren.librarian.util.ApiBaseUrl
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

    // Posts the reset request; a non-2xx status becomes a ClientException carrying
    // the first validation error from the response body, if there is one.
    override suspend fun resetPassword(request: ResetPasswordRequest): MessageResponse {
        return when (val result = safeNetworkCall("Reset Password") {
            val response = httpClient.post("${ApiBaseUrl.get()}/auth/reset-password") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // Only 2xx counts as success, so a redirect or any other 3xx status is treated as a
            // failure here too.
            if (response.status.value !in 200..299) {
                val text = response.bodyAsText()
                // When the body yields no validation error, the generic message is used instead.
                throw ClientException(response.status, extractFirstValidationError(text) ?: "Failed to reset password")
            }
            // Decoding as MessageResponse happens only after the status check.
            response.body<MessageResponse>()
        }) {
            is NetworkResult.Success -> result.data
            is NetworkResult.Error -> {
                Napier.e(result.logMessage, tag = "AuthRepo")
                // The error is logged and then rethrown, so callers still handle the failure
                // themselves.
                throw result.exception
            }
        }
    }

}
