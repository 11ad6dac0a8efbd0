package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.AddUserListItemRequest
import com.draroren.librarian.data.remote.dto.UserListItemResponse
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Client for the remote API. [addListItem] adds an item to a user's list,
 * with retries and error handling.
 */
class BookApi(
    private val client: HttpClient,
) {

    suspend fun addListItem(
        listId: String,
        request: AddUserListItemRequest,
    ): Result<UserListItemResponse> = runCatching {
        retryOnFailure {
            // The URL is built inside the retried block, so each attempt re-reads ApiBaseUrl.
            val response: HttpResponse = client.post("${ApiBaseUrl.get()}/lists/$listId/items") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            if (response.status.isSuccess()) {
                response.body<UserListItemResponse>()
            } else {
                // Non-success statuses are thrown rather than returned, so they reach
                // retryOnFailure and, if they escape it, become a failed Result.
                throw response.toApiException()
            }
        }
    }
}
