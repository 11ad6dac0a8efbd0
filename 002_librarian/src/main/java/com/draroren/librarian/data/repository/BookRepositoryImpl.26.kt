package com.draroren.librarian.data.repository

import com.draroren.librarian.data.remote.dto.ListeningStatsDto
import com.draroren.librarian.data.remote.dto.ReadingProgressDto
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.contentType

class BookRepositoryImpl(
    private val httpClient: HttpClient
) : BookRepository {

    /**
     * Get remote reading progress for a book from the backend.
     *
     * Retries on failure. On final failure returns null rather than crashing.
     */
    override suspend fun getReadingProgress(bookId: Int): ReadingProgressDto? {
        return try {
            // The base URL is read inside the retried block, so each attempt builds the address
            // afresh.
            retryOnFailure { httpClient.get("${ApiBaseUrl.get()}/progress/$bookId").body<ReadingProgressDto>() }
        } catch (e: Exception) {
            // A body that can't be read as ReadingProgressDto also ends up as null.
            null
        }
    }

    override suspend fun reportListeningStatistics(stats: ListeningStatsDto) {
        // Unlike getReadingProgress, an error left after the retries is not caught here and
        // reaches the caller.
        retryOnFailure {
            httpClient.post("${ApiBaseUrl.get()}/statistics/report") {
                contentType(io.ktor.http.ContentType.Application.Json)
                setBody(stats)
            }
        }
    }

}
