package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.HistoryEventDto
import com.draroren.librarian.data.remote.dto.ReadingHistoryResponse
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.http.HttpStatusCode

class BookApi(private val client: HttpClient) {

    /** Fetch reading history timeline data. */
    suspend fun getReadingHistory(
        groupBy: String = "month",
        year: Int? = null,
        limit: Int = 12,
    ): Result<ReadingHistoryResponse> = runCatching {
        retryOnFailure {
            client.get {
                url(syncUrl("/statistics/reading-history"))
                addSyncAuth()
                parameter("group_by", groupBy)
                // A null year leaves the year parameter out entirely instead of sending an empty
                // value.
                year?.let { parameter("year", it) }
                parameter("limit", limit)
            }.let { response ->
                if (response.status != HttpStatusCode.OK) {
                    Napier.e(
                        "Reading History Endpoint Error: ${response.status} at statistics/reading-history",
                        tag = "BookApi"
                    )
                    // Throwing here sends non-OK statuses down the same failure path as network
                    // errors. Whatever escapes retryOnFailure becomes a Result.failure through
                    // runCatching.
                    throw response.toApiException()
                }
                // The target type comes from the function's return type, ReadingHistoryResponse.
                response.body()
            }
        }
    }

    /** Fetch paginated activity history. */
    suspend fun getHistory(page: Int = 1): Result<List<HistoryEventDto>> = runCatching {
        retryOnFailure {
            val response = client.get(syncUrl("/history")) {
                addSyncAuth()
                url {
                    // The page is sent unchecked; values below 1 still reach the server.
                    parameters.append("page", page.toString())
                }
            }
            if (response.status != HttpStatusCode.OK) {
                Napier.e("Get History Endpoint Error: ${response.status} at history", tag = "BookApi")
                throw response.toApiException()
            }
            response.body()
        }
    }

}
