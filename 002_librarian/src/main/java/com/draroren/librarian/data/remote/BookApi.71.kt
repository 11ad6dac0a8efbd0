package com.draroren.librarian.data.remote

import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json

class BookApi(
    private val client: HttpClient,
) {

    // Tolerant parser for backend responses.
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Delete a single block by id.
     */
    suspend fun deleteBlock(blockId: String): Result<Unit> = runCatching {
        retryOnFailure {
            // The base URL is read on each attempt.
            val response = client.delete("${ApiBaseUrl.get()}/blocks/$blockId")
            if (!response.status.isSuccess()) {
                // Non-2xx statuses throw, so retryOnFailure sees them and runCatching turns the
                // final error into a failed Result.
                throw response.toApiException()
            }
        }
    }
}
