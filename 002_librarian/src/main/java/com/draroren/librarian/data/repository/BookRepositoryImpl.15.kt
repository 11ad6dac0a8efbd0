package com.draroren.librarian.data.repository

import com.draroren.librarian.data.database.BookDatabase
import com.draroren.librarian.data.model.Series
import com.draroren.librarian.data.remote.dto.SeriesResponse
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.isSuccess
import kotlin.time.Instant

class BookRepositoryImpl(
    private val httpClient: HttpClient,
    private val database: BookDatabase
) : BookRepository {

    private companion object

    /**
     * Refresh series list in background and update cache.
     */
    private suspend fun refreshSeriesInBackground() {
        try {
            Napier.d("Background refresh: series", tag = "BookRepo")

            val allSeries = mutableListOf<Series>()
            var page = 1
            var hasNext = true

            // Fetch all pages
            while (hasNext) {
                val response = retryOnFailure {
                    val httpResponse = httpClient.get("${ApiBaseUrl.get()}/series") {
                        addDefaultLanguageFilter()
                        parameter("page", page)
                        parameter("per_page", 100)
                    }

                    if (!httpResponse.status.isSuccess()) {
                        Napier.e("Background refresh series page $page failed: ${httpResponse.status.value}", tag = "BookRepo")
                        // Throwing here, rather than returning, hands the failure to
                        // retryOnFailure. If it still fails, the exception ends the whole refresh.
                        throw httpResponse.toApiException()
                    }

                    httpResponse.body<SeriesResponse>()
                }

                allSeries.addAll(response.series)
                // The loop stops only when the server reports no next page. At 100 per page, 250
                // series take three requests.
                hasNext = response.pagination.hasNext
                page++
            }

            // Only update cache if we got any data
            if (allSeries.isNotEmpty()) {
                // Reached only when every page loaded, since any failure throws out of the loop
                // first, so the cache is replaced whole and never with partial results. An empty
                // result leaves the old cache and sync time untouched.
                database.clearSeriesCache()
                database.cacheSeries(allSeries)
                // The sync time is written only after the new series are cached.
                database.updateLastSyncTimestamp(
                    "series",
                    Instant.fromEpochMilliseconds(PlatformTime.currentTimeMillis()).toEpochMilliseconds()
                )
                Napier.i("Background refresh: cached ${allSeries.size} series", tag = "BookRepo")
            }
        } catch (e: Exception) {
            // Failures are only logged
            Napier.w("Background refresh failed for series: ${e.message}", tag = "BookRepo")
        }
    }

}
