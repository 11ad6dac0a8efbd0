/*
 * Runs the admin user operations against the backend's /admin/users endpoints over a Ktor
 * HttpClient. Each method builds its URL from ApiBaseUrl.get() plus a path, adds a bearer token
 * from TokenManager when one is present, and runs the request inside safeNetworkCall under a short
 * label. Inside that block, a 2xx status is decoded into the expected DTO, and any other status
 * throws ClientException with the status and the raw response text. The NetworkResult is then
 * unwrapped: Success yields the data, and Error is logged through Napier and its exception
 * rethrown, so callers handle exceptions rather than result objects.
 */
package com.draroren.librarian.data.repository

import com.draroren.librarian.data.remote.dto.AdminCreateUserRequest
import com.draroren.librarian.data.remote.dto.AdminCreateUserResponse
import com.draroren.librarian.data.remote.dto.AdminLoginQrResponse
import com.draroren.librarian.data.remote.dto.AdminUsersResponse
import com.draroren.librarian.data.remote.dto.AdminVerifyUserRequest
import com.draroren.librarian.data.remote.dto.AdminVerifyUserResponse
import com.draroren.librarian.data.remote.dto.CreateTagFilterRequest
import com.draroren.librarian.data.remote.dto.MessageResponse
import com.draroren.librarian.data.remote.dto.TagFilterDto
import com.draroren.librarian.data.remote.dto.TagFilterListResponse
import com.draroren.librarian.data.remote.dto.TagFilterResponse
import com.draroren.librarian.domain.auth.TokenManager
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.ClientException
import com.draroren.librarian.util.NetworkResult
import com.draroren.librarian.util.safeNetworkCall

import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Implementation of AdminRepository using Ktor HttpClient.
 */
class AdminRepositoryImpl(
    private val httpClient: HttpClient,
    private val tokenManager: TokenManager,
) : AdminRepository {

    companion object {
        /**
         * Tag that every method in this class uses for its Napier error logs.
         */
        private const val TAG = "AdminRepository"
    }

    /**
     * Lists users one page at a time. The page is always sent, and search is added only when
     * given, so search = null with page = 2 requests /admin/users?page=2.
     */
    override suspend fun getUsers(search: String?, page: Int): AdminUsersResponse {
        return when (val result = safeNetworkCall("Get Admin Users") {
            val response = httpClient.get("${ApiBaseUrl.get()}/admin/users") {
                // When getToken() returns null, the request goes out with no Authorization header,
                // and the server decides how to answer.
                tokenManager.getToken()?.let { token ->
                    header("Authorization", "Bearer $token")
                }
                // A null search leaves the parameter out entirely, while an empty string is still
                // sent as search=.
                if (search != null) {
                    parameter("search", search)
                }
                parameter("page", page)
            }
            // Only statuses from 200 through 299 count as success, so a 404 or 500 reaches the
            // throw below.
            if (response.status.value in 200..299) {
                response.body<AdminUsersResponse>()
            } else {
                // The body is read as text before throwing, so the server's error message stays
                // with the status in the exception.
                throw ClientException(response.status, response.bodyAsText())
            }
        }) {
            is NetworkResult.Success -> result.data
            is NetworkResult.Error -> {
                // The error is logged here and then the original exception is rethrown, so callers
                // still receive its own type.
                Napier.e(result.logMessage, tag = TAG)
                throw result.exception
            }
        }
    }

    /**
     * Posts the given request as JSON to the same collection path that getUsers reads from, and
     * decodes the created user's response.
     */
    override suspend fun createUser(request: AdminCreateUserRequest): AdminCreateUserResponse {
        return when (val result = safeNetworkCall("Create Admin User") {
            val response = httpClient.post("${ApiBaseUrl.get()}/admin/users") {
                // Marks the body as JSON so the client's serializer encodes the request object.
                contentType(ContentType.Application.Json)
                setBody(request)
                tokenManager.getToken()?.let { token ->
                    header("Authorization", "Bearer $token")
                }
            }
            if (response.status.value in 200..299) {
                response.body<AdminCreateUserResponse>()
            } else {
                throw ClientException(response.status, response.bodyAsText())
            }
        }) {
            is NetworkResult.Success -> result.data
            is NetworkResult.Error -> {
                Napier.e(result.logMessage, tag = TAG)
                throw result.exception
            }
        }
    }

    /**
     * Asks the server to send an OTP to one user. The POST carries no body, and userId is placed
     * into the path exactly as given.
     */
    override suspend fun sendOtpToUser(userId: String): MessageResponse {
        return when (val result = safeNetworkCall("Send OTP to User") {
            val response = httpClient.post("${ApiBaseUrl.get()}/admin/users/$userId/send-otp") {
                tokenManager.getToken()?.let { token ->
                    header("Authorization", "Bearer $token")
                }
            }
            if (response.status.value in 200..299) {
                response.body<MessageResponse>()
            } else {
                throw ClientException(response.status, response.bodyAsText())
            }
        }) {
            is NetworkResult.Success -> result.data
            is NetworkResult.Error -> {
                Napier.e(result.logMessage, tag = TAG)
                throw result.exception
            }
        }
    }

    /**
     * Requests a login QR for the user, with the same bodiless POST, token handling and error path
     * as sendOtpToUser.
     */
    override suspend fun generateLoginQr(userId: String): AdminLoginQrResponse {
        return when (val result = safeNetworkCall("Generate Admin Login QR") {
            val response = httpClient.post("${ApiBaseUrl.get()}/admin/users/$userId/login-qr") {
                tokenManager.getToken()?.let { token ->
                    header("Authorization", "Bearer $token")
                }
            }
            if (response.status.value in 200..299) {
                response.body<AdminLoginQrResponse>()
            } else {
                throw ClientException(response.status, response.bodyAsText())
            }
        }) {
            is NetworkResult.Success -> result.data
            is NetworkResult.Error -> {
                Napier.e(result.logMessage, tag = TAG)
                throw result.exception
            }
        }
    }

    /**
     * Wraps the single role string in AdminVerifyUserRequest, so the JSON body holds just that
     * role.
     */
    override suspend fun verifyUser(userId: String, role: String): AdminVerifyUserResponse {
        return when (val result = safeNetworkCall("Verify Admin User") {
            val response = httpClient.post("${ApiBaseUrl.get()}/admin/users/$userId/verify") {
                contentType(ContentType.Application.Json)
                setBody(AdminVerifyUserRequest(role))
                tokenManager.getToken()?.let { token ->
                    header("Authorization", "Bearer $token")
                }
            }
            if (response.status.value in 200..299) {
                response.body<AdminVerifyUserResponse>()
            } else {
                throw ClientException(response.status, response.bodyAsText())
            }
        }) {
            is NetworkResult.Success -> result.data
            is NetworkResult.Error -> {
                Napier.e(result.logMessage, tag = TAG)
                throw result.exception
            }
        }
    }

    /**
     * The server wraps the filters in TagFilterListResponse, and only its data list is returned to
     * the caller.
     */
    override suspend fun getUserTagFilters(userId: String): List<TagFilterDto> {
        return when (val result = safeNetworkCall("Get Admin User Tag Filters") {
            val response = httpClient.get("${ApiBaseUrl.get()}/admin/users/$userId/tag-filters") {
                tokenManager.getToken()?.let { token ->
                    header("Authorization", "Bearer $token")
                }
            }
            if (response.status.value in 200..299) {
                response.body<TagFilterListResponse>().data
            } else {
                throw ClientException(response.status, response.bodyAsText())
            }
        }) {
            is NetworkResult.Success -> result.data
            is NetworkResult.Error -> {
                Napier.e(result.logMessage, tag = TAG)
                throw result.exception
            }
        }
    }

    /**
     * Sends the tag and mode as a CreateTagFilterRequest and returns the created filter unwrapped
     * from TagFilterResponse.data.
     */
    override suspend fun addUserTagFilter(userId: String, tag: String, mode: String): TagFilterDto {
        return when (val result = safeNetworkCall("Add Admin User Tag Filter") {
            val response = httpClient.post("${ApiBaseUrl.get()}/admin/users/$userId/tag-filters") {
                contentType(ContentType.Application.Json)
                setBody(CreateTagFilterRequest(tag, mode))
                tokenManager.getToken()?.let { token ->
                    header("Authorization", "Bearer $token")
                }
            }
            if (response.status.value in 200..299) {
                response.body<TagFilterResponse>().data
            } else {
                throw ClientException(response.status, response.bodyAsText())
            }
        }) {
            is NetworkResult.Success -> result.data
            is NetworkResult.Error -> {
                Napier.e(result.logMessage, tag = TAG)
                throw result.exception
            }
        }
    }

    /**
     * Deletes one filter by its numeric id and returns Unit. On success the response body is never
     * read.
     */
    override suspend fun deleteUserTagFilter(userId: String, filterId: Int) {
        when (val result = safeNetworkCall("Delete Admin User Tag Filter") {
            val response = httpClient.delete("${ApiBaseUrl.get()}/admin/users/$userId/tag-filters/$filterId") {
                tokenManager.getToken()?.let { token ->
                    header("Authorization", "Bearer $token")
                }
            }
            // The check is inverted here because there is nothing to decode, so only a non-2xx
            // status needs handling.
            if (response.status.value !in 200..299) {
                throw ClientException(response.status, response.bodyAsText())
            }
        }) {
            is NetworkResult.Success -> Unit
            is NetworkResult.Error -> {
                // As in the other methods, a failed deletion is logged and its exception rethrown
                // to the caller.
                Napier.e(result.logMessage, tag = TAG)
                throw result.exception
            }
        }
    }
}
