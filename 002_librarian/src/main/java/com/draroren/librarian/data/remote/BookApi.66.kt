package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.RenameUserListRequest
import com.draroren.librarian.data.remote.dto.UserListResponse
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class BookApi(
    private val client: HttpClient,
) {
    // Renames a user list: sends a PATCH request for the list, retries on failure,
    // and wraps the outcome in a Result.
    suspend fun renameList(
        listId: String,
        request: RenameUserListRequest,
    ): Result<UserListResponse> = runCatching {
        retryOnFailure {
            // The base URL is read inside the retried block, so every attempt uses its current
            // value.
            val response = client.patch("${ApiBaseUrl.get()}/lists/$listId") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // Non-2xx statuses are thrown here, so they end up as a failed Result instead of being
            // decoded as a UserListResponse.
            if (!response.status.isSuccess()) throw response.toApiException()
            // The decoded type comes from the declared return type.
            response.body()
        }
    }
}
