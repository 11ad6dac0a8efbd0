package com.draroren.librarian.data.repository

import com.draroren.librarian.data.remote.dto.MessageResponse
import com.draroren.librarian.data.remote.dto.RegisterRequest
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

class AuthRepositoryImpl(private val httpClient: HttpClient) : AuthRepository {

  /**
   * Registers a new user account. Returns the server's success message. A non-2xx response
   * raises a [ClientException] inside [safeNetworkCall]; its error result is logged and its
   * exception rethrown.
   *
   * @param baseUrlOverride Optional server URL override.
   */
  override suspend fun register(
      request: RegisterRequest,
      baseUrlOverride: String?,
  ): MessageResponse {
    val result =
        safeNetworkCall("User Registration") {
          val response: HttpResponse =
              httpClient.post("${authBaseUrl(baseUrlOverride)}/auth/register") {
                // Ktor uses this content type to pick the JSON serializer for the request body.
                contentType(ContentType.Application.Json)
                setBody(request)
              }

          Napier.d("Register response: ${response.status}", tag = "AuthRepo")

          // Only 2xx responses are parsed as MessageResponse. Redirects and error codes take the
          // failure branch.
          if (response.status.value in 200..299) {
            response.body<MessageResponse>()
          } else {
            // The body is read once as text so the same string serves both the truncated log
            // (first 200 characters) and the validation-message lookup.
            val responseText = response.bodyAsText()
            Napier.e(
                "Registration failed: ${response.status.value}, Body: ${responseText.take(200)}",
                tag = "AuthRepo",
            )
            // Use the first validation message from the body, or fall back to a fixed message.
            val extractedMessage = extractFirstValidationError(responseText)
            // Throwing here lets safeNetworkCall turn the failure into NetworkResult.Error, which
            // is then logged and rethrown below with this status and message.
            throw ClientException(response.status, extractedMessage ?: "Registration failed")
          }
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
