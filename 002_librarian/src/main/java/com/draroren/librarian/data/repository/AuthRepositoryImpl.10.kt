package com.draroren.librarian.data.repository

import com.draroren.librarian.data.remote.dto.AuthResponse
import com.draroren.librarian.util.AuthenticationException
import com.draroren.librarian.util.ClientException
import com.draroren.librarian.util.PendingApprovalException
import com.draroren.librarian.util.SerializationException
import com.draroren.librarian.util.toApiException
import io.github.aakira.napier.Napier
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

class AuthRepositoryImpl : AuthRepository {
    private companion object {
        private const val TAG = "AuthRepo"
    }

    private suspend fun parseLoginResponse(response: HttpResponse): AuthResponse {
        return if (response.status.value in 200..299) {
            try {
                // Success - parse as AuthResponse
                val authResponse: AuthResponse = response.body()
                authResponse
            } catch (e: Exception) {
                Napier.e("Failed to parse login response", e, tag = TAG)
                throw SerializationException("Failed to parse successful login response: ${e.message}", e)
            }
        } else {
            // An unreadable body becomes "", which fails the pending check and the JSON parse, so
            // it ends in toApiException.
            val responseText = try {
                response.bodyAsText()
            } catch (e: Exception) {
                ""
            }

            // Truncated to 200 characters to bound log size.
            Napier.e(
                "Login failed: ${response.status.value}, Body: ${responseText.take(200)}",
                tag = TAG
            )

            // Try to parse error response for code and message
            var errorCode: String? = null
            var backendMessage: String? = null

            // Only a JSON object body is parsed here; plain text or an array leaves code and
            // message null.
            if (responseText.trim().startsWith("{")) {
                try {
                    val jsonElement = Json.parseToJsonElement(responseText)
                    if (jsonElement is JsonObject) {
                        errorCode = (jsonElement["code"] as? JsonPrimitive)?.content
                        // "message" wins over "error"; a non-primitive value gives null.
                        backendMessage = ((jsonElement["message"] ?: jsonElement["error"]) as? JsonPrimitive)?.content
                        Napier.d("Parsed error JSON: code=$errorCode, message=$backendMessage", tag = TAG)
                    }
                } catch (e: Exception) {
                    Napier.e("Failed to parse error JSON", e, tag = TAG)
                }
            }

            // Check for ACCOUNT_PENDING_APPROVAL using either the extracted code or checking raw text
            val isPendingApproval = errorCode.equals("ACCOUNT_PENDING_APPROVAL", ignoreCase = true) ||
                    responseText.contains("ACCOUNT_PENDING_APPROVAL")

            if (isPendingApproval) {
                Napier.i("Account pending approval detected", tag = TAG)
                throw PendingApprovalException(
                    statusCode = response.status,
                    responseBody = responseText
                )
            }

            // Generic HTTP error handling
            when (response.status) {
                // Checked only after the pending-approval test, so a 403 whose body carries that
                // code still ends as PendingApprovalException.
                HttpStatusCode.Forbidden -> throw AuthenticationException(
                    response.status,
                    backendMessage ?: "Access forbidden"
                )
                else -> {
                    // Build detailed error message from response body for validation errors
                    try {
                        val bodyElement = Json.parseToJsonElement(responseText)
                        val detailedMessage = if (bodyElement is JsonObject) {
                            // Order is first email error, then first username error, then
                            // "message". A non-primitive first array element or "message" value
                            // makes jsonPrimitive throw, which lands in the generic mapping below.
                            firstValidationError(bodyElement, "email")
                                ?: firstValidationError(bodyElement, "username")
                                ?: bodyElement["message"]?.jsonPrimitive?.content
                                ?: "Authentication failed"
                        } else "Authentication failed"
                        throw ClientException(response.status, detailedMessage)
                    } catch (e: Exception) {
                        // The catch below takes every Exception, including the ClientException
                        // just thrown, so it is rethrown here to keep its validation message
                        // instead of the generic mapping.
                        if (e is ClientException) throw e
                        // Body is not parseable JSON: fall back to the generic API error mapping
                        throw response.toApiException()
                    }
                }
            }
        }
    }

    private fun firstValidationError(errorJson: JsonObject, key: String): String? {
        val errors = errorJson[key]
        if (errors is JsonArray && errors.isNotEmpty()) return errors[0].jsonPrimitive.content
        return null
    }
}
