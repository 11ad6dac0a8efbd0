package com.draroren.librarian.data.repository

import com.draroren.librarian.data.remote.dto.MessageResponse
import com.draroren.librarian.domain.auth.TokenManager
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.ClientException
import com.draroren.librarian.util.extractFirstValidationError
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AuthRepositoryImpl(
    private val httpClient: HttpClient,
    private val tokenManager: TokenManager
) : AuthRepository {

    override suspend fun scheduleAccountDeletion(verificationCode: String): MessageResponse {
        return accountDeletionRequest("Schedule account deletion") {
            httpClient.delete("${ApiBaseUrl.get()}/account") {
                contentType(ContentType.Application.Json)
                // With no stored token the request still goes out, just without an Authorization
                // header.
                tokenManager.getToken()?.let { header("Authorization", "Bearer $it") }
                setBody(
                    buildJsonObject {
                        // The code travels in the JSON body of the DELETE request.
                        put("verification_code", verificationCode)
                    }
                )
            }
        }
    }

    private suspend fun accountDeletionRequest(
        operation: String,
        block: suspend () -> HttpResponse
    ): MessageResponse {
        val response = block()
        // Any status outside 200..299 becomes a ClientException. The body is read as raw text here
        // because an error body is not parsed as a MessageResponse.
        if (response.status.value !in 200..299) {
            val errorBody = response.bodyAsText()
            // Falls back to e.g. "Schedule account deletion failed" when no validation error can
            // be taken from the body.
            val message = extractFirstValidationError(errorBody) ?: "$operation failed"
            throw ClientException(response.status, message)
        }
        return response.body()
    }
}
