package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.StatisticsOverviewResponse
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.http.isSuccess

class BookApi(
    private val client: HttpClient
) {
    /**
     * Exceptions left after retryOnFailure come back as Result.failure, not thrown to the caller.
     */
    suspend fun acknowledgeRecommendation(recommendationId: String): Result<Unit> = runCatching {
        retryOnFailure {
            val response = client.post(ApiBaseUrl.get() + "/recommendations/$recommendationId/acknowledge")
            // Throwing here hands a non-2xx status to retryOnFailure like any other error.
            if (!response.status.isSuccess()) {
                throw response.toApiException()
            }
        }
        Unit
    }

    suspend fun getStatisticsOverview(period: String): Result<StatisticsOverviewResponse> = runCatching {
        retryOnFailure {
            val response = client.get(syncUrl("/statistics/overview")) {
                addSyncAuth()
                addDeviceHeaders()
                parameter("period", period)
            }
            if (!response.status.isSuccess()) {
                throw response.toApiException()
            }
            // Decoded only after the status check, so error bodies are never read as an overview.
            response.body<StatisticsOverviewResponse>()
        }
    }
}
