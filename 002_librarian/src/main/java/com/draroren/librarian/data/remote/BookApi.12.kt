package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.DailyStatsResponse
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.isSuccess

class BookApi(private val client: HttpClient) {

    /**
     * Failures, including a non-success status, come back as a failed Result instead of being
     * thrown.
     */
    suspend fun getDailyStats(
        startDate: String? = null,
        endDate: String? = null,
        limit: Int = 30
    ): Result<DailyStatsResponse> = runCatching {
        retryOnFailure {
            val response = client.get(syncUrl("/statistics/daily")) {
                addSyncAuth()
                addDeviceHeaders()
                // A null date leaves its parameter off the request entirely.
                startDate?.let { parameter("start_date", it) }
                endDate?.let { parameter("end_date", it) }
                parameter("limit", limit)
            }
            // Checked before parsing so an error response is never read as statistics.
            if (!response.status.isSuccess()) {
                throw response.toApiException()
            }
            response.body<DailyStatsResponse>()
        }
    }

}
