/*
 * Calls an HTTP authentication backend through Ktor for social, password and one-time-code logins,
 * password reset, registration, token refresh, logout, account deletion, reading the current user
 * and updating the profile. Most methods run their request inside safeNetworkCall and then unwrap
 * the NetworkResult: Success returns the data, while Error logs its logMessage and rethrows its
 * exception, so callers see plain exceptions. The password and code logins share
 * parseLoginResponse, which turns error replies into PendingApprovalException,
 * AuthenticationException or ClientException. Where a method sends a token, it reads it from
 * TokenManager and sends it as a Bearer header. getCurrentUser parses the reply loosely and caches
 * the user's groups through the optional SettingsManager.
 */
package com.draroren.librarian.data.repository

import com.draroren.librarian.data.remote.dto.AppleLoginRequest
import com.draroren.librarian.data.remote.dto.AuthResponse
import com.draroren.librarian.data.remote.dto.DiscordLoginRequest
import com.draroren.librarian.data.remote.dto.EmailOtpRequest
import com.draroren.librarian.data.remote.dto.EmailOtpVerifyRequest
import com.draroren.librarian.data.remote.dto.EmailPasswordLoginRequest
import com.draroren.librarian.data.remote.dto.ForgotPasswordRequest
import com.draroren.librarian.data.remote.dto.GoogleLoginRequest
import com.draroren.librarian.data.remote.dto.MessageResponse
import com.draroren.librarian.data.remote.dto.RefreshTokenRequest
import com.draroren.librarian.data.remote.dto.RefreshTokenResponse
import com.draroren.librarian.data.remote.dto.RefreshTokenWireResponse
import com.draroren.librarian.data.remote.dto.RegisterRequest
import com.draroren.librarian.data.remote.dto.ResetPasswordRequest
import com.draroren.librarian.data.remote.dto.SetInitialPasswordRequest
import com.draroren.librarian.data.remote.dto.UpdateProfileRequest
import com.draroren.librarian.data.remote.dto.UpdateProfileResponse
import com.draroren.librarian.data.remote.dto.UsernamePasswordLoginRequest
import com.draroren.librarian.domain.auth.TokenManager
import com.draroren.librarian.domain.auth.User
import com.draroren.librarian.domain.auth.UserGroup
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.AuthenticationException
import com.draroren.librarian.util.ClientException
import com.draroren.librarian.util.NetworkResult
import com.draroren.librarian.util.PendingApprovalException
import com.draroren.librarian.util.SerializationException
import com.draroren.librarian.util.extractFirstValidationError
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.safeNetworkCall
import com.draroren.librarian.util.toApiException
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Builds a User while accepting several key spellings: the id comes from "id", then "_id", then
 * "userId", and the name from "name", then "username". A missing id or email becomes "" and a
 * missing name becomes "User". For example, {"_id":"7","username":"ann"} gives id "7", name "ann"
 * and email "". The call throws if the body is not a JSON object.
 */
fun parseCurrentUserResponse(responseText: String): User {
    val json = Json.parseToJsonElement(responseText).jsonObject
    // The fallback picks the first key that is present, not the first key that has a value. If the
    // body has "id": null, that JsonNull is chosen, contentOrNull yields null, and the id becomes
    // "" without "_id" being consulted.
    val id = (json["id"] ?: json["_id"] ?: json["userId"])?.jsonPrimitive?.contentOrNull
        ?: ""
    val name = (json["name"] ?: json["username"])?.jsonPrimitive?.contentOrNull
        ?: "User"
    val email = json["email"]?.jsonPrimitive?.contentOrNull ?: ""
    val photoUrl = (json["photoUrl"] ?: json["profilePictureUrl"])?.jsonPrimitive?.contentOrNull
    val role = json["role"]?.jsonPrimitive?.contentOrNull
    // A group entry that lacks an integer "id" or a string "name" is dropped instead of failing
    // the parse. For example, {"name":"staff"} with no id is skipped. An absent "groups" key gives
    // an empty list. An element that is not an object still throws from jsonObject.
    val groups = json["groups"]?.jsonArray?.mapNotNull { elem ->
        val obj = elem.jsonObject
        val gid = obj["id"]?.jsonPrimitive?.intOrNull ?: return@mapNotNull null
        val gname = obj["name"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
        UserGroup(gid, gname)
    } ?: emptyList()

    return User(
        id = id,
        email = email,
        name = name,
        photoUrl = photoUrl,
        role = role,
        groups = groups,
    )
}

/**
 * Implementation of [AuthRepository] using Ktor HTTP client.
 *
 * Provides detailed error handling and logging for authentication-specific issues.
 *
 * @property httpClient Ktor HTTP client for making API requests
 */
class AuthRepositoryImpl(
    private val httpClient: HttpClient,
    private val tokenManager: TokenManager,
    private val settingsManager: SettingsManager? = null,
) : AuthRepository {
    /**
     * The override, when given, replaces the configured base, and trailing slashes are trimmed so
     * the appended "/auth/..." path never produces a double slash. For example, "host/api//"
     * becomes "host/api". Methods that call ApiBaseUrl.get() directly get neither the override nor
     * this trimming.
     */
    private fun authBaseUrl(baseUrlOverride: String?): String {
        val base = baseUrlOverride ?: ApiBaseUrl.get()
        return base.trimEnd('/')
    }

    companion object {
        private const val TAG = "AuthRepositoryImpl"

        private const val LOGIN_PATH_SUFFIX = "login"
    }

    /**
     * A 404 is checked first and becomes a ClientException whose message tells the user to sign in
     * with username and password. Any other non-2xx reply goes through toApiException, and a 2xx
     * body is decoded as AuthResponse.
     */
    override suspend fun loginWithGoogle(
        request: GoogleLoginRequest,
        baseUrlOverride: String?
    ): AuthResponse {
        val result = safeNetworkCall("Google Login") {
            val response = httpClient.post("${authBaseUrl(baseUrlOverride)}/auth/google") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            Napier.d("Google login response: ${response.status}", tag = "AuthRepo")
            
            if (response.status.value == 404) {
                Napier.w("Google Sign-In endpoint not found (404)", tag = "AuthRepo")
                throw ClientException(
                    HttpStatusCode.NotFound,
                    "Google Sign-In is not yet supported by the backend. Please use username/password authentication."
                )
            } else if (response.status.value !in 200..299) {
                Napier.e("Google login failed: ${response.status.value}", tag = "AuthRepo")
                throw response.toApiException()
            }
            response.body<AuthResponse>()
        }
        // Turns the wrapped result back into a plain return or throw, so the AuthRepository caller
        // never handles NetworkResult itself.
        return when (result) {
            is NetworkResult.Success -> result.data
            is NetworkResult.Error -> {
                Napier.e(result.logMessage, tag = "AuthRepo")
                throw result.exception
            }
        }
    }

    /**
     * Follows the same steps as the Google login. The 404 check runs before the general range
     * check, so a missing endpoint gets its own message instead of the generic API error mapping.
     */
    override suspend fun loginWithApple(
        request: AppleLoginRequest,
        baseUrlOverride: String?
    ): AuthResponse {
        return when (val result = safeNetworkCall("Apple Login") {
            val response: HttpResponse = httpClient.post("${authBaseUrl(baseUrlOverride)}/auth/apple") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            Napier.d("Apple login response: ${response.status}", tag = TAG)

            // A missing endpoint means the backend does not offer Apple Sign-In
            if (response.status.value == 404) {
                Napier.w("Apple Sign-In endpoint not found (404)", tag = TAG)
                throw ClientException(HttpStatusCode.NotFound, "Apple Sign-In is not yet supported by the backend.")
            }

            if (response.status.value !in 200..299) {
                Napier.e("Apple login failed: ${response.status.value}", tag = TAG)
                throw response.toApiException()
            }

            response.body<AuthResponse>()
        }) {
            is NetworkResult.Success -> result.data
            is NetworkResult.Error -> {
                Napier.e(result.logMessage, tag = TAG)
                throw result.exception
            }
        }
    }

    /**
     * Follows the same 404-first handling as the Apple and Google logins. Only the endpoint and
     * the log tag differ.
     */
    override suspend fun loginWithDiscord(request: DiscordLoginRequest, baseUrlOverride: String?): AuthResponse {
        val result = safeNetworkCall(
            operationName = "Discord Login",
        ) {
            val response: HttpResponse = httpClient.post("${authBaseUrl(baseUrlOverride)}/auth/discord") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            Napier.d("Discord login response: ${response.status}", tag = "AuthRepositoryImpl")

            // Special handling for 404 - endpoint not yet implemented
            if (response.status.value == 404) {
                Napier.w("Discord Sign-In endpoint not found (404)", tag = "AuthRepositoryImpl")
                throw ClientException(
                    statusCode = HttpStatusCode.NotFound,
                    responseBody = "Discord Sign-In is not yet supported by the backend.",
                )
            }

            // Use centralized error handling for all other responses
            if (response.status.value !in 200..299) {
                Napier.e("Discord login failed: ${response.status.value}", tag = "AuthRepositoryImpl")
                throw response.toApiException()
            }

            response.body<AuthResponse>()
        }

        return when (result) {
            is NetworkResult.Success -> result.data
            is NetworkResult.Error -> {
                Napier.e(result.logMessage, tag = "AuthRepositoryImpl")
                throw result.exception
            }
        }
    }

    /**
     * Posts the password reset request, checks the reply and maps the
     * outcome to a message or an error.
     */
    override suspend fun requestPasswordReset(
        request: ForgotPasswordRequest,
        baseUrlOverride: String?
    ): MessageResponse {
        return when (
            val result = safeNetworkCall("Request Password Reset") {
                val response: HttpResponse = httpClient.post(
                    "${authBaseUrl(baseUrlOverride)}/auth/forgot-password"
                ) {
                    contentType(ContentType.Application.Json)
                    setBody(request)
                }
                // On a non-2xx reply the body is read as text only to look for a validation
                // message. When none is found, the fixed "Failed to request password reset" text
                // is used.
                if (response.status.value !in 200..299) {
                    val body = response.bodyAsText()
                    throw ClientException(
                        response.status,
                        extractFirstValidationError(body)
                            ?: "Failed to request password reset"
                    )
                }
                response.body<MessageResponse>()
            }
        ) {
            is NetworkResult.Success -> result.data
            is NetworkResult.Error -> {
                Napier.e(result.logMessage, tag = "AuthRepo")
                throw result.exception
            }
        }
    }

    // Posts the reset request; a non-2xx status becomes a ClientException carrying
    // the first validation error from the response body, if there is one.
    override suspend fun resetPassword(request: ResetPasswordRequest): MessageResponse {
        return when (val result = safeNetworkCall("Reset Password") {
            // Builds the URL from ApiBaseUrl.get() directly, so this call ignores any server
            // override and does not trim a trailing slash.
            val response = httpClient.post("${ApiBaseUrl.get()}/auth/reset-password") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            if (response.status.value !in 200..299) {
                val text = response.bodyAsText()
                throw ClientException(response.status, extractFirstValidationError(text) ?: "Failed to reset password")
            }
            response.body<MessageResponse>()
        }) {
            is NetworkResult.Success -> result.data
            is NetworkResult.Error -> {
                Napier.e(result.logMessage, tag = "AuthRepo")
                throw result.exception
            }
        }
    }


    /**
     * Posts to "/login" rather than to an "/auth/..." path. Both decoding the reply and mapping
     * its errors are left to parseLoginResponse, so pending-approval and forbidden replies are
     * handled the same way for every password login.
     */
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
        return when (result) {
            is NetworkResult.Success -> result.data
            is NetworkResult.Error -> {
                Napier.e(result.logMessage, tag = "AuthRepo")
                throw result.exception
            }
        }
    }

    /**
     * Uses the same "/login" endpoint and the same reply handling as the username login. Only the
     * type of the request body differs.
     */
    override suspend fun loginWithEmailPassword(
        request: EmailPasswordLoginRequest,
        baseUrlOverride: String?,
    ): AuthResponse {
        val result = safeNetworkCall(
            operationName = "Email/Password Login",
        ) {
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

    /**
     * Asks the backend to send a one-time code. A success reply is decoded as MessageResponse; it
     * carries no tokens, which come later from verifyEmailOtp.
     */
    override suspend fun requestEmailOtp(
        request: EmailOtpRequest,
        baseUrlOverride: String?
    ): MessageResponse {
        return when (val result = safeNetworkCall("Request OTP") {
            val response: HttpResponse = httpClient.post("${authBaseUrl(baseUrlOverride)}/auth/otp/request") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            if (response.status.value !in 200..299) {
                // Prefer the server's first validation message over the generic one
                val errorMsg = extractFirstValidationError(response.bodyAsText())
                    ?: "Failed to request OTP"
                throw ClientException(response.status, errorMsg)
            }
            response.body<MessageResponse>()
        }) {
            is NetworkResult.Success -> result.data
            is NetworkResult.Error -> {
                Napier.e(result.logMessage, tag = "AuthRepo")
                throw result.exception
            }
        }
    }

    /**
     * Verifying the code ends in parseLoginResponse, so an account that is pending approval is
     * reported with the same exception here as after a password login.
     */
    override suspend fun verifyEmailOtp(request: EmailOtpVerifyRequest, baseUrlOverride: String?): AuthResponse {
        val result = safeNetworkCall("Verify OTP") {
            val response = httpClient.post("${authBaseUrl(baseUrlOverride)}/auth/otp/verify") {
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

    // Sends the initial password request with the stored token and maps the
    // server's reply or error into a result.
    override suspend fun setInitialPassword(
        request: SetInitialPasswordRequest,
    ): MessageResponse {
        val result = safeNetworkCall("Set Initial Password") {
            val response = httpClient.post("${ApiBaseUrl.get()}/auth/set-initial-password") {
                contentType(ContentType.Application.Json)
                setBody(request)
                // The token is read inside the request builder. If it is null, the request goes
                // out without an Authorization header, and the server's status code then decides
                // the outcome.
                val token = tokenManager.getToken()
                if (token != null) {
                    header("Authorization", "Bearer $token")
                }
            }
            // Non-2xx replies carry the validation error text in the body
            if (response.status.value !in 200..299) {
                val responseText = response.bodyAsText()
                throw ClientException(
                    response.status,
                    extractFirstValidationError(responseText) ?: "Failed to set password",
                )
            }
            response.body<MessageResponse>()
        }
        return when (result) {
            is NetworkResult.Success -> result.data
            is NetworkResult.Error -> {
                Napier.e(result.logMessage, tag = "AuthRepo")
                throw result.exception
            }
        }
    }

    /**
     * Turns a login reply into an AuthResponse or a typed exception. A 2xx body that fails to
     * decode is wrapped in SerializationException, keeping the original as its cause. A non-2xx
     * reply is checked in order: first for the pending-approval marker, then for 403, and
     * otherwise for validation messages.
     */
    private suspend fun parseLoginResponse(response: HttpResponse): AuthResponse {
        return if (response.status.value in 200..299) {
            try {
                // Success - parse as AuthResponse
                response.body<AuthResponse>()
            } catch (e: Exception) {
                Napier.e("Failed to parse login response", e, tag = TAG)
                throw SerializationException("Failed to parse successful login response: ${e.message}", e)
            }
        } else {
            // If the body cannot be read, the text becomes "". The later checks then find neither
            // JSON nor the approval marker and fall through to the status-based handling.
            val responseText = try {
                response.bodyAsText()
            } catch (e: Exception) {
                ""
            }

            Napier.e(
                "Login failed: ${response.status.value}, Body: ${responseText.take(200)}",
                tag = TAG
            )

            // Try to parse error response for code and message
            var errorCode: String? = null
            var backendMessage: String? = null

            // A JSON parse is only attempted when the trimmed body starts with "{". Arrays, HTML
            // and plain text skip this step and leave the code and message null.
            if (responseText.trim().startsWith("{")) {
                try {
                    val jsonElement = Json.parseToJsonElement(responseText)
                    if (jsonElement is JsonObject) {
                        // The safe cast means a "code" given as an object or an array is ignored
                        // rather than throwing.
                        errorCode = (jsonElement["code"] as? JsonPrimitive)?.contentOrNull
                        // "message" wins over "error"; a null or non-primitive value is skipped.
                        backendMessage = (jsonElement["message"] as? JsonPrimitive)?.contentOrNull
                            ?: (jsonElement["error"] as? JsonPrimitive)?.contentOrNull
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
                // A 403 becomes AuthenticationException carrying the backend's "message" or
                // "error" text. If neither was found, it carries "Access forbidden".
                HttpStatusCode.Forbidden -> throw AuthenticationException(
                    response.status,
                    backendMessage ?: "Access forbidden"
                )
                else -> {
                    // Build detailed error message from response body for validation errors
                    try {
                        // The body is parsed again here without the "{" check. The message comes
                        // from the first entry of "email", then of "username", then from
                        // "message", and finally from a fixed text. For example,
                        // {"email":["taken"],"message":"bad"} gives "taken". A body that is not
                        // JSON, or a "message" that is not a primitive, throws and falls to
                        // toApiException below.
                        val bodyElement = Json.parseToJsonElement(responseText)
                        val detailedMessage = if (bodyElement is JsonObject) {
                            firstValidationError(bodyElement, "email")
                                ?: firstValidationError(bodyElement, "username")
                                ?: bodyElement["message"]?.jsonPrimitive?.contentOrNull
                                ?: "Authentication failed"
                        } else "Authentication failed"
                        // This is thrown inside the try block, so the catch must rethrow it
                        // unchanged. Otherwise it would be replaced by the generic mapping.
                        throw ClientException(response.status, detailedMessage)
                    } catch (e: Exception) {
                        if (e is ClientException) throw e
                        // Body is not parseable JSON: fall back to the generic API error mapping
                        throw response.toApiException()
                    }
                }
            }
        }
    }

    /**
     * Returns the text of the first element when the key holds a non-empty array, and null for a
     * missing key, a non-array value or an empty array. For example, {"username":["too
     * short","x"]} gives "too short". If the first element is not a primitive, jsonPrimitive
     * throws.
     */
    private fun firstValidationError(errorJson: JsonObject, key: String): String? {
        val errors = errorJson[key]
        if (errors is JsonArray && errors.isNotEmpty()) return errors[0].jsonPrimitive.content
        return null
    }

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
                contentType(ContentType.Application.Json)
                setBody(request)
              }

          Napier.d("Register response: ${response.status}", tag = "AuthRepo")

          if (response.status.value in 200..299) {
            response.body<MessageResponse>()
          } else {
            // The body is read only on failure, and at most 200 characters of it are logged. The
            // full text is still searched for a validation message.
            val responseText = response.bodyAsText()
            Napier.e(
                "Registration failed: ${response.status.value}, Body: ${responseText.take(200)}",
                tag = "AuthRepo",
            )
            // Use the first validation message from the body, or fall back to a fixed message.
            val extractedMessage = extractFirstValidationError(responseText)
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

    // ─── Refresh token ─────────────────────────────────────────────────────────

    override suspend fun refreshToken(request: RefreshTokenRequest): RefreshTokenResponse {
        // Runs without safeNetworkCall, so transport and decoding exceptions reach the caller
        // unchanged. A non-2xx status goes through toApiException. The reply is decoded as the
        // wire DTO and converted with toResponse, and this call adds no Authorization header.
        val response = httpClient.post(ApiBaseUrl.get() + "/auth/refresh") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        if (!response.status.isSuccess()) throw response.toApiException()
        return response.body<RefreshTokenWireResponse>().toResponse()
    }

    // ─── Logout ────────────────────────────────────────────────────────────────

    override suspend fun logout() {
        // The response is not inspected, so an error status does not throw. Only exceptions raised
        // by the HTTP client itself propagate, and this call adds no Authorization header.
        httpClient.post(ApiBaseUrl.get() + "/auth/logout")
    }

    /**
     * Posts to "/account" with the stored token, if there is one, and returns the server's
     * message. scheduleAccountDeletion then sends a verification_code to the same path with
     * DELETE.
     */
    override suspend fun requestAccountDeletionVerification(): MessageResponse =
        accountDeletionRequest("Request account deletion verification") {
            httpClient.post(ApiBaseUrl.get() + "/account") {
                tokenManager.getToken()?.let { token ->
                    header("Authorization", "Bearer $token")
                }
            }
        }

    override suspend fun scheduleAccountDeletion(verificationCode: String): MessageResponse {
        return accountDeletionRequest("Schedule account deletion") {
            httpClient.delete("${ApiBaseUrl.get()}/account") {
                contentType(ContentType.Application.Json)
                tokenManager.getToken()?.let { header("Authorization", "Bearer $it") }
                setBody(
                    buildJsonObject {
                        put("verification_code", verificationCode)
                    }
                )
            }
        }
    }

    /**
     * Runs the supplied request and maps any non-2xx status to a ClientException. The exception
     * carries the first validation message, or "<operation> failed", for example "Schedule account
     * deletion failed". It is not wrapped in safeNetworkCall, so transport errors propagate
     * directly. The return type makes body() decode a MessageResponse.
     */
    private suspend fun accountDeletionRequest(
        operation: String,
        block: suspend () -> HttpResponse
    ): MessageResponse {
        val response = block()
        if (response.status.value !in 200..299) {
            val errorBody = response.bodyAsText()
            val message = extractFirstValidationError(errorBody) ?: "$operation failed"
            throw ClientException(response.status, message)
        }
        return response.body()
    }


    /**
     * Throws IllegalStateException before any request if no token is stored. The body is read as
     * text first so that its status and length can be logged. A non-2xx status becomes a plain
     * RuntimeException naming the status rather than going through toApiException.
     */
    override suspend fun getCurrentUser(): User {
        val token = tokenManager.getToken()
        Napier.d("AuthRepository.getCurrentUser: token present = ${token != null}")
        if (token == null) {
            throw IllegalStateException("No auth token available")
        }
        val response = httpClient.get("${ApiBaseUrl.get()}/user") {
            header("Authorization", "Bearer $token")
        }
        val status = response.status.value
        val rawBody = response.bodyAsText()
        Napier.d("AuthRepository.getCurrentUser: status=$status, length=${rawBody.length}")
        if (status !in 200..299) {
            throw RuntimeException("/user failed: HTTP $status")
        }
        val user = parseCurrentUserResponse(rawBody)
        // Caching the groups is best effort; a failure here does not fail the call.
        runCatching {
            settingsManager?.saveCachedGroupsJson(
                Json.encodeToString(
                    ListSerializer(UserGroupJson.serializer()),
                    user.groups.map { UserGroupJson(it.id, it.name) }
                )
            )
        }
        return user
    }

    // Authentication repository implementation. Updating the user's profile goes over HTTP,
    // using the stored token for authorization.

    override suspend fun updateProfile(request: UpdateProfileRequest): Result<UpdateProfileResponse> = runCatching {
        // The whole block, including reading the token, runs again on each attempt of
        // retryOnFailure. A non-2xx status throws toApiException inside that block, so each
        // attempt can fail on its own. runCatching then turns a missing token, the final failure
        // or a decoding error into Result.failure instead of throwing.
        retryOnFailure {
            val token = tokenManager.getToken() ?: throw IllegalStateException("No auth token available")
            httpClient.put("${ApiBaseUrl.get()}/user") {
                header("Authorization", "Bearer $token")
                contentType(ContentType.Application.Json)
                setBody(request)
            }.also { response ->
                if (!response.status.isSuccess()) {
                    Napier.e("Update profile failed: ${response.status.value}", tag = "AuthRepositoryImpl")
                    throw response.toApiException()
                }
            }.body<UpdateProfileResponse>()
        }
    }
}
