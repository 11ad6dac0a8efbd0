package com.draroren.librarian.data.repository

import androidx.compose.runtime.internal.StabilityInferred
import com.draroren.librarian.data.remote.dto.MessageResponse
import com.draroren.librarian.data.remote.dto.RefreshTokenRequest
import com.draroren.librarian.data.remote.dto.RefreshTokenResponse
import com.draroren.librarian.data.remote.dto.RefreshTokenWireResponse
import com.draroren.librarian.domain.auth.TokenManager
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

// This file shows part 12 of 15 of the AuthRepositoryImpl class. This part covers the
// token refresh, logout and account deletion verification requests.
// Members used here but declared in other parts:
//   private suspend fun accountDeletionRequest(operation: String, request: suspend () -> HttpResponse): MessageResponse
@StabilityInferred(parameters = 0)
class AuthRepositoryImpl(
    private val httpClient: HttpClient,
    private val tokenManager: TokenManager,
) : AuthRepository {

    // ─── Refresh token ─────────────────────────────────────────────────────────

    override suspend fun refreshToken(request: RefreshTokenRequest): RefreshTokenResponse {
        // The base URL is read on every call rather than stored in the repository.
        val response = httpClient.post(ApiBaseUrl.get() + "/auth/refresh") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        // Status is checked before decoding, so an error body is turned into an API exception and
        // never parsed as a refresh payload.
        if (!response.status.isSuccess()) throw response.toApiException()
        // The wire DTO is converted to RefreshTokenResponse, so callers never see the wire shape.
        return response.body<RefreshTokenWireResponse>().toResponse()
    }

    // ─── Logout ────────────────────────────────────────────────────────────────

    override suspend fun logout() {
        httpClient.post(ApiBaseUrl.get() + "/auth/logout")
    }

    override suspend fun requestAccountDeletionVerification(): MessageResponse =
        accountDeletionRequest("Request account deletion verification") {
            httpClient.post(ApiBaseUrl.get() + "/account") {
                // Authorization is added only when a token is stored; with no token the request is
                // still sent, just without the header.
                tokenManager.getToken()?.let { token ->
                    header("Authorization", "Bearer $token")
                }
            }
        }

}
