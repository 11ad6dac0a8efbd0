package com.draroren.librarian.data.repository

import com.draroren.librarian.data.remote.dto.EmailOtpRequest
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

    override suspend fun requestEmailOtp(
        request: EmailOtpRequest,
        baseUrlOverride: String?
    ): MessageResponse {
        return when (val result = safeNetworkCall("Request OTP") {
            val response: HttpResponse = httpClient.post("${authBaseUrl(baseUrlOverride)}/auth/otp/request") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // Any status outside 200..299 throws before body() runs, so an error payload is never
            // decoded as a MessageResponse.
            if (response.status.value !in 200..299) {
                // Prefer the server's first validation message over the generic one
                val errorMsg = extractFirstValidationError(response.bodyAsText())
                    ?: "Failed to request OTP"
                // Throwing inside safeNetworkCall turns the HTTP failure into a
                // NetworkResult.Error carrying this status and message.
                throw ClientException(response.status, errorMsg)
            }
            response.body<MessageResponse>()
        }) {
            is NetworkResult.Success -> result.data
            is NetworkResult.Error -> {
                Napier.e(result.logMessage, tag = "AuthRepo")
                // Errors are logged and then rethrown rather than returned, so callers get either
                // a MessageResponse or an exception.
                throw result.exception
            }
        }
    }
}
