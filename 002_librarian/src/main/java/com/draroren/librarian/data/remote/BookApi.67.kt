package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.UserListItemsResponse
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.http.isSuccess

/**
 * List deletion and list item retrieval calls.
 * Both run their HTTP request through a retry wrapper and convert
 * unsuccessful responses into API exceptions.
 */
class BookApi(private val client: HttpClient) {

    /**
     * Any exception escaping retryOnFailure becomes a failed Result instead of being thrown to the
     * caller.
     */
    suspend fun getListItems(listId: String): Result<UserListItemsResponse> = runCatching {
        retryOnFailure {
            val response = client.get("${ApiBaseUrl.get()}/lists/$listId/items")
            // Throwing inside the retry block makes a non-2xx status a failure that retryOnFailure
            // sees, rather than a body to decode.
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body()
        }
    }

    suspend fun deleteList(listId: String): Result<Unit> = runCatching {
        retryOnFailure {
            val response = client.delete("${ApiBaseUrl.get()}/lists/$listId")
            // Any 2xx status counts as success; the body is never read.
            if (!response.status.isSuccess()) throw response.toApiException()
        }
    }
}
