package com.draroren.librarian.data.repository

import androidx.compose.runtime.internal.StabilityInferred
import com.draroren.librarian.data.remote.dto.UpdateProfileRequest
import com.draroren.librarian.data.remote.dto.UpdateProfileResponse
import com.draroren.librarian.domain.auth.TokenManager
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.toApiException
import com.draroren.librarian.util.retryOnFailure
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Authentication repository implementation. Updating the user's profile goes over HTTP,
 * using the stored token for authorization.
 */
@StabilityInferred(parameters = 0)
class AuthRepositoryImpl(
    private val httpClient: HttpClient,
    private val tokenManager: TokenManager
) : AuthRepository {

    /**
     * Every thrown failure, including a missing token or a non-2xx status, comes back as
     * Result.failure instead of reaching the caller.
     */
    override suspend fun updateProfile(request: UpdateProfileRequest): Result<UpdateProfileResponse> = runCatching {
        retryOnFailure {
            // Read inside the retried block so each attempt sends the token stored at that moment;
            // with none stored, the attempt fails before any request is made.
            val token = tokenManager.getToken() ?: throw IllegalStateException("No auth token available")
            httpClient.put("${ApiBaseUrl.get()}/user") {
                header("Authorization", "Bearer $token")
                contentType(ContentType.Application.Json)
                setBody(request)
            }.also { response ->
                if (!response.status.isSuccess()) {
                    Napier.e("Update profile failed: ${response.status.value}", tag = "AuthRepositoryImpl")
                    // Throwing here keeps an error body from being parsed as
                    // UpdateProfileResponse.
                    throw response.toApiException()
                }
            }.body<UpdateProfileResponse>()
        }
    }

    private companion object
}
