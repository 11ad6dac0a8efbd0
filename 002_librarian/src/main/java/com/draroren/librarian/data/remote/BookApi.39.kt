package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.DayTimelineResponse
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.isSuccess

class BookApi(
    private val client: HttpClient,
) {
    // ---------------------------------------------------------------------
    // Day timeline
    // ---------------------------------------------------------------------

    /**
     * GET /statistics/timeline/day?date={date}&timezone={timezone}
     * @param date Calendar date sent as the "date" query parameter.
     * @param timezone Time zone sent as the "timezone" query parameter.
     */
    suspend fun getDayTimeline(date: String, timezone: String): Result<DayTimelineResponse> =
        runCatching {
            // Whatever retryOnFailure finally throws is caught by runCatching, so callers receive
            // Result.failure instead of an exception.
            retryOnFailure {
                val response = client.get(syncUrl("/statistics/timeline/day")) {
                    addSyncAuth()
                    addDeviceHeaders()
                    parameter("date", date)
                    parameter("timezone", timezone)
                }
                // Non-2xx responses are mapped to an API exception and thrown.
                if (!response.status.isSuccess()) {
                    // Thrown inside the retry block, so retryOnFailure treats a non-2xx status as
                    // a failed attempt.
                    throw response.toApiException()
                }
                // The body type is inferred from DayTimelineResponse; a parse failure is also
                // thrown within the retry block.
                response.body()
            }
        }
}
