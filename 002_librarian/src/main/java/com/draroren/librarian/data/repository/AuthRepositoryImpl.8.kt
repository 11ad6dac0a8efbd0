package com.draroren.librarian.data.repository

import com.draroren.librarian.data.remote.dto.AuthResponse
import com.draroren.librarian.data.remote.dto.EmailOtpVerifyRequest
import com.draroren.librarian.util.NetworkResult
import com.draroren.librarian.util.safeNetworkCall
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

class AuthRepositoryImpl(
    private val httpClient: HttpClient
) : AuthRepository {

    override suspend fun verifyEmailOtp(request: EmailOtpVerifyRequest, baseUrlOverride: String?): AuthResponse {
        val result = safeNetworkCall("Verify OTP") {
            // The endpoint path is appended to whatever authBaseUrl returns for the override.
            val response = httpClient.post("${authBaseUrl(baseUrlOverride)}/auth/otp/verify") {
                // Marks the body as JSON for serialization.
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            parseLoginResponse(response)
        }

        return when (result) {
            is NetworkResult.Success -> result.data
            is NetworkResult.Error -> {
                Napier.e(result.logMessage, tag = "AuthRepo")
                throw result.exception
            }
        }
    }

}
