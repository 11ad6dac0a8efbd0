package com.draroren.librarian.data.repository

import com.draroren.librarian.data.database.BookDatabase
import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.remote.dto.SeriesDto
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
    private val database: BookDatabase,
    private val bookApi: BookApi
) : BookRepository {

    private companion object

    override suspend fun getSeriesWithTags(
        page: Int,
        perPage: Int,
        favorites: Boolean,
        tagSpecs: List<String>
    ): SeriesResponse {
        // getOrThrow turns a failed result into a thrown exception for the caller.
        return bookApi.getSeries(
            page,
            perPage,
            favorites,
            tagSpecs
        ).getOrThrow()
    }

    /**
     * Downloads the full list, then applies the requested page, size, sort and search locally to
     * it.
     */
    private suspend fun fetchAndCacheAllSeries(
        requestedPage: Int,
        requestedPageSize: Int,
        sortField: String,
        searchQuery: String
    ): SeriesResponse {
        val allSeries = mutableListOf<SeriesDto>()
        // Remote pages are numbered from 1.
        var currentPage = 1
        var hasNext = true

        // Walk every remote page (100 per request) before caching
        while (hasNext) {
            // Each page is retried on its own; if one still fails, the exception leaves this
            // method before any cache write, so the old cache stays intact.
            val response = retryOnFailure {
                val resp = httpClient.get("${ApiBaseUrl.get()}/series") {
                    addDefaultLanguageFilter()
                    parameter("page", currentPage)
                    parameter("per_page", 100)
                }
                if (resp.status.isSuccess()) {
                    resp.body<SeriesResponse>()
                } else {
                    Napier.e(tag = "BookRepo", message = "Fetch series page $currentPage failed: ${resp.status.value}")
                    throw resp.toApiException()
                }
            }
            allSeries.addAll(response.series)
            hasNext = response.pagination.hasNext
            currentPage++
        }

        // An empty remote listing returns here, before the clear below, so it never wipes a
        // previously cached set.
        if (allSeries.isEmpty()) {
            return paginateSeries(allSeries, requestedPage, requestedPageSize, sortField, searchQuery)
        }

        // Clearing first makes the cache hold exactly this fetch, dropping series the server no
        // longer lists.
        database.clearSeriesCache()
        database.cacheSeries(allSeries)
        database.updateLastSyncTimestamp("series", Instant.fromEpochMilliseconds(
            PlatformTime.currentTimeMillis()).toEpochMilliseconds())

        Napier.i(tag = "BookRepo", message = "Cached ${allSeries.size} series")
        return paginateSeries(allSeries, requestedPage, requestedPageSize, sortField, searchQuery)
    }

}
