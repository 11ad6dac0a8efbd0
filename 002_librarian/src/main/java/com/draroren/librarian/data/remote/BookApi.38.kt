package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.TimelineStatsResponse
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess
import kotlin.Result
import kotlin.collections.emptyList

class BookApi(internal val client: HttpClient) {

    /**
     * An empty weekdays list adds no weekdays[] parameter.
     */
    suspend fun getTimelineStats(
        from: String? = null,
        to: String? = null,
        groupBy: String = "day",
        dayFilter: String? = null,
        weekdays: List<Int> = emptyList(),
        detailPeriodType: String? = null,
        detailPeriod: String? = null,
    ): Result<TimelineStatsResponse> = runCatching {
        retryOnFailure {
            // The request is built inside the retried block, so each attempt sets its headers and
            // parameters again.
            val response: HttpResponse = client.get {
                url(syncUrl("/statistics/timeline"))
                addSyncAuth()
                addDeviceHeaders()
                // Null filters are left out of the query entirely, while group_by is always sent.
                from?.let { parameter("from", it) }
                to?.let { parameter("to", it) }
                parameter("group_by", groupBy)
                dayFilter?.let { parameter("day_filter", it) }
                // Each weekday is sent as its own "weekdays[]" query parameter
                weekdays.forEach { d ->
                    parameter("weekdays[]", d)
                }
                detailPeriodType?.let { parameter("detail_period_type", it) }
                detailPeriod?.let { parameter("detail_period", it) }
            }
            // A non-success status is thrown here so it reaches retryOnFailure as an exception;
            // anything still thrown after that becomes a failed Result through runCatching.
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body<TimelineStatsResponse>()
        }
    }
}
