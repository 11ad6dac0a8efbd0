package com.draroren.librarian.data.repository

import com.draroren.librarian.data.remote.dto.AuthResponse
import com.draroren.librarian.data.remote.dto.EmailPasswordLoginRequest
import com.draroren.librarian.data.remote.dto.UsernamePasswordLoginRequest
import com.draroren.librarian.util.NetworkResult
import com.draroren.librarian.util.safeNetworkCall
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Logs in over Ktor by posting the request as JSON to the auth base URL, returning the parsed
 * AuthResponse or throwing on failure.
 */
class AuthRepositoryImpl(
    private val httpClient: HttpClient,
) : AuthRepository {

    override suspend fun loginWithUsernamePassword(
        request: UsernamePasswordLoginRequest,
        baseUrlOverride: String?,
    ): AuthResponse {
        val result = safeNetworkCall(
            operationName = "Username/Password Login",
        ) {
            val response = httpClient.post("${authBaseUrl(baseUrlOverride)}/login") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            Napier.d("Login response: ${response.status}", tag = "AuthRepo")
            parseLoginResponse(response)
        }
        // The failure is logged, then rethrown, so callers get an exception instead of a
        // NetworkResult.
        return when (result) {
            is NetworkResult.Success -> result.data
            is NetworkResult.Error -> {
                Napier.e(result.logMessage, tag = "AuthRepo")
                throw result.exception
            }
        }
    }

    override suspend fun loginWithEmailPassword(
        request: EmailPasswordLoginRequest,
        baseUrlOverride: String?,
    ): AuthResponse {
        val result = safeNetworkCall(
            operationName = "Email/Password Login",
        ) {
            // This posts to the same /login endpoint as username login. Only the shape of the
            // request body tells the two apart.
            val response = httpClient.post("${authBaseUrl(baseUrlOverride)}/login") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            Napier.d("Login response: ${response.status}", tag = "AuthRepo")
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
