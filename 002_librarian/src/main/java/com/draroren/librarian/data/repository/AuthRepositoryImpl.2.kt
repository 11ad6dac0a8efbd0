package com.draroren.librarian.data.repository

import androidx.compose.runtime.internal.StabilityInferred
import com.draroren.librarian.data.remote.dto.AppleLoginRequest
import com.draroren.librarian.data.remote.dto.AuthResponse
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

@StabilityInferred(parameters = 0)
class AuthRepositoryImpl(
    private val httpClient: HttpClient
) : AuthRepository {

    companion object {
        private const val tag = "AuthRepositoryImpl"
    }

    override suspend fun loginWithApple(
        request: AppleLoginRequest,
        baseUrlOverride: String?
    ): AuthResponse {
        return when (val result = safeNetworkCall("Apple Login") {
            val response: HttpResponse = httpClient.post("${authBaseUrl(baseUrlOverride)}/auth/apple") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            Napier.d("Apple login response: ${response.status}", tag = tag)

            // A missing endpoint means the backend does not offer Apple Sign-In
            if (response.status.value == 404) {
                Napier.w("Apple Sign-In endpoint not found (404)", tag = tag)
                throw ClientException(HttpStatusCode.NotFound, "Apple Sign-In is not yet supported by the backend.")
            }

            // This check must stay after the 404 branch; otherwise a 404 would go through
            // toApiException and lose the Apple-specific message.
            if (response.status.value !in 200..299) {
                Napier.e("Apple login failed: ${response.status.value}", tag = tag)
                throw response.toApiException()
            }

            // Reached only for 2xx statuses, so the body is parsed as AuthResponse only on
            // success.
            response.body<AuthResponse>()
        }) {
            is NetworkResult.Success -> result.data
            is NetworkResult.Error -> {
                Napier.e(result.logMessage, tag = tag)
                // Failures are rethrown rather than returned, so callers of loginWithApple must
                // catch the exception instead of inspecting a NetworkResult.
                throw result.exception
            }
        }
    }

}
