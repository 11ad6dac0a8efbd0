package com.draroren.librarian.domain.backend.audiobookshelf

import com.draroren.librarian.domain.backend.AudiobookshelfConfig
import com.draroren.librarian.domain.backend.BackendSource
import com.draroren.librarian.domain.backend.BackendType
import com.draroren.librarian.domain.backend.BrowseableBackend
import com.draroren.librarian.domain.backend.ListeningStatsBackend
import com.draroren.librarian.domain.backend.ThirdPartyBook
import com.draroren.librarian.domain.backend.ThirdPartyProgressBackend
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class AudiobookshelfBackend(
    private val config: AudiobookshelfConfig,
    private val httpClient: HttpClient,
    private val type: BackendType,
) : BackendSource, BrowseableBackend, ListeningStatsBackend, ThirdPartyProgressBackend {

    /**
     * Ignores fields the models don't declare, so extra server fields don't fail decoding.
     */
    private val json: Json = Json { ignoreUnknownKeys = true }

    override suspend fun browseBooks(page: Int, search: String?): Result<List<ThirdPartyBook>> {
        val libraryId = config.libraryId
        // An empty libraryId fails before any request is made.
        if (libraryId.isEmpty()) return Result.failure(
            Exception("No library selected. Edit your Audiobookshelf connection in Settings → Connected Services.")
        )
        return try {
            // Trailing slashes are trimmed so "$baseUrl/api/..." never holds "//". The cover URL
            // reuses this value.
            val baseUrl = config.serverUrl.trimEnd('/')
            val response = httpClient.get("$baseUrl/api/libraries/$libraryId/items") {
                header(HttpHeaders.Authorization, "Bearer ${config.apiToken}")
                // Newest added first, 20 items per page.
                parameter("sort", "addedAt")
                parameter("desc", "1")
                parameter("limit", 20)
                parameter("page", page)
                // A blank search is left out rather than sent empty.
                if (!search.isNullOrBlank()) parameter("search", search.trim())
            }
            if (!response.status.isSuccess()) {
                return Result.failure(Exception("Browse failed: ${response.status.value}"))
            }
            val body = json.decodeFromString<AbsLibraryItemsResponse>(response.body())
            val books = body.results.map { item ->
                val meta = item.media?.metadata
                // Cover URL is built only when the item has a coverPath, and it carries the token
                // as a query parameter because there is no header. Fractional duration is
                // truncated, so 3599.9 becomes 3599.
                ThirdPartyBook(
                    id = item.id,
                    backendConfigId = config.id,
                    title = meta?.title ?: item.id,
                    author = meta?.authorName ?: "",
                    coverUrl = if (item.media?.coverPath != null)
                        "$baseUrl/api/items/${item.id}/cover?token=${config.apiToken}"
                    else null,
                    totalDurationSeconds = (item.media?.duration ?: 0.0).toLong(),
                    description = meta?.description,
                )
            }
            Result.success(books)
        } catch (e: Exception) {
            // Network and decode errors come back as a failure result and are not thrown.
            Result.failure(Exception("Failed to browse library: ${e.message}"))
        }
    }

    // ── Private serialisation models ─────────────────────────────────────────

    @Serializable private data class AbsLibraryItemsResponse(
        val results: List<AbsLibraryItem> = emptyList(),
    )
}
