package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.BlockedEntitiesResponse
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.http.isSuccess

class BookApi(private val client: HttpClient) {

    // --- Lists ---

    suspend fun removeListItem(listId: String, bookId: Int): Result<Unit> = runCatching {
        retryOnFailure {
            val response = client.delete("${ApiBaseUrl.get()}/lists/$listId/items/$bookId")
            // A non-2xx status is thrown inside the retried block, so it fails the attempt and
            // surfaces as Result.failure instead of a Unit success.
            if (!response.status.isSuccess()) throw response.toApiException()
        }
    }

    // --- Blocking ---

    suspend fun getBlocks(): Result<BlockedEntitiesResponse> = runCatching {
        retryOnFailure {
            // The base URL is read on each attempt, not once per call.
            val response = client.get("${ApiBaseUrl.get()}/blocks")
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body<BlockedEntitiesResponse>()
        }
    }

}
