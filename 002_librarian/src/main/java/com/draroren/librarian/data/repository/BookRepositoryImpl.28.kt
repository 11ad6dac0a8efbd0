package com.draroren.librarian.data.repository

import com.draroren.librarian.data.remote.dto.DailyStatsResponse
import com.draroren.librarian.data.remote.dto.StatisticsOverviewResponse
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.isSuccess

class BookRepositoryImpl(
    private val httpClient: HttpClient,
) : BookRepository {

    override suspend fun getStatisticsOverview(period: String): StatisticsOverviewResponse {
        return retryOnFailure {
            // The base URL is read on every attempt, not once per call.
            val response = httpClient.get("${ApiBaseUrl.get()}/statistics/overview") {
                addDeviceHeaders()
                parameter("period", period)
            }
            // Throwing inside the block hands a failed status to retryOnFailure, and body() never
            // tries to parse an error payload as the response type.
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body()
        }
    }

    override suspend fun getDailyStats(
        startDate: String?,
        endDate: String?,
        limit: Int,
    ): DailyStatsResponse {
        return retryOnFailure {
            val response = httpClient.get("${ApiBaseUrl.get()}/statistics/daily") {
                addDeviceHeaders()
                // A null date sends no parameter at all rather than an empty one, while limit is
                // always sent.
                if (startDate != null) parameter("start_date", startDate)
                if (endDate != null) parameter("end_date", endDate)
                parameter("limit", limit)
            }
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body()
        }
    }
}
