package com.draroren.librarian.data.repository

import com.draroren.librarian.data.remote.dto.MessageResponse
import com.draroren.librarian.data.remote.dto.SetInitialPasswordRequest
import com.draroren.librarian.domain.auth.TokenManager
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.ClientException
import com.draroren.librarian.util.safeNetworkCall
import com.draroren.librarian.util.NetworkResult
import com.draroren.librarian.util.extractFirstValidationError
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

class AuthRepositoryImpl(
    private val httpClient: HttpClient,
    private val tokenManager: TokenManager,
) : AuthRepository {

    // Sends the initial password request with the stored token and maps the
    // server's reply or error into a result.
    override suspend fun setInitialPassword(
        request: SetInitialPasswordRequest,
    ): MessageResponse {
        val result = safeNetworkCall("Set Initial Password") {
            // The base URL is read on every call.
            val response = httpClient.post("${ApiBaseUrl.get()}/auth/set-initial-password") {
                contentType(ContentType.Application.Json)
                setBody(request)
                val token = tokenManager.getToken()
                // With no stored token the request still goes out, just without an Authorization
                // header, so the server decides how to reject it.
                if (token != null) {
                    header("Authorization", "Bearer $token")
                }
            }
            // Non-2xx replies carry the validation error text in the body
            if (response.status.value !in 200..299) {
                val responseText = response.bodyAsText()
                // Falls back to a generic message when no validation error can be pulled from the
                // body.
                throw ClientException(
                    response.status,
                    extractFirstValidationError(responseText) ?: "Failed to set password",
                )
            }
            // Only reached for 2xx replies, so just success bodies are parsed as MessageResponse.
            response.body<MessageResponse>()
        }
        return when (result) {
            is NetworkResult.Success -> result.data
            is NetworkResult.Error -> {
                Napier.e(result.logMessage, tag = "AuthRepo")
                // The method never returns on failure: it logs, then rethrows the exception, so
                // callers must catch it.
                throw result.exception
            }
        }
    }

}
