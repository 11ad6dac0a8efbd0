package com.draroren.librarian.data.repository

import com.draroren.librarian.data.database.BookDatabase
import com.draroren.librarian.data.remote.dto.GenreDto
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.NetworkResult
import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.util.safeNetworkCall
import com.draroren.librarian.util.toApiException
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class BookRepositoryImpl(
    private val httpClient: HttpClient,
    private val database: BookDatabase
) : BookRepository {

    private companion object

    private suspend fun fetchAndCacheGenres(): List<GenreDto> {
        val result = safeNetworkCall("Fetch Genres") {
            val response: HttpResponse = httpClient.get("${ApiBaseUrl.get()}/genres") {
                addDefaultLanguageFilter()
            }

            // Non-success statuses throw before parsing, so an error body is never read as genres.
            if (!response.status.isSuccess()) {
                Napier.e(
                    message = "Genres request failed: ${response.status.value} ${response.status.description}",
                    tag = "BookRepo"
                )
                throw response.toApiException()
            }

            try {
                response.body<List<GenreDto>>()
            } catch (e: Exception) {
                // A failed body read becomes a placeholder so the log step does not hide the parse
                // error.
                val responseText = try { response.bodyAsText() } catch (_: Exception) { "<unable to read>" }
                Napier.e(
                    message = "Failed to parse genres response. Content-Type: ${response.contentType()}, Body: ${responseText.take(200)}",
                    throwable = e,
                    tag = "BookRepo"
                )
                throw e
            }
        }

        return when (result) {
            is NetworkResult.Success -> {
                // Clear before caching so genres missing from this response are dropped; in the
                // reverse order the new rows would be wiped.
                database.clearGenreCache()
                database.cacheGenres(result.data)
                val syncTimestamp = kotlin.time.Instant.fromEpochMilliseconds(PlatformTime.currentTimeMillis()).toEpochMilliseconds()
                // Sync time is recorded only after the cache write, so it reflects data actually
                // stored.
                database.updateLastSyncTimestamp("genres", syncTimestamp)
                result.data
            }
            is NetworkResult.Error -> {
                Napier.e(message = result.getLogMessage(), tag = "BookRepo")
                val cachedGenres = database.getCachedGenres()
                // On failure, fall back to any cached genres; with an empty cache the original
                // error is rethrown.
                if (cachedGenres.isNotEmpty()) {
                    cachedGenres
                } else {
                    throw result.exception
                }
            }
        }
    }

    /**
     * Refreshes the genre cache from the network.
     * Failures are logged and not rethrown.
     */
    private suspend fun refreshGenresInBackground() {
        try {
            Napier.d(message = "Background refresh: genres", tag = "BookRepo")
            // Result is discarded; only the cache update matters here.
            fetchAndCacheGenres()
        } catch (e: Exception) {
            Napier.w(
                message = "Background refresh failed for genres: ${e.message}",
                tag = "BookRepo"
            )
        }
    }
}
