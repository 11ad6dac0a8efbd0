package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.AllTagsResponseDto
import com.draroren.librarian.data.remote.dto.TagCountDto
import com.draroren.librarian.domain.player2.PaginatedSkinsResponse
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.isSuccess

// Suspend calls that fetch the tag list and the popular and recent skin lists
// from the remote service.
// Members used here, defined elsewhere in the class:
//   suspend fun popularSkinsRequest(page: Int, pageSize: Int): PaginatedSkinsResponse
//   suspend fun recentSkinsRequest(page: Int, pageSize: Int): PaginatedSkinsResponse
class BookApi(
    private val client: HttpClient,
) {
    // ── Skins ─────────────────────────────────────────────────────────────────

    /**
     * Fetches a page of popular skins.
     *
     * @param page 1-based page number.
     * @param pageSize Number of skins per page.
     * @return [Result] wrapping a [PaginatedSkinsResponse].
     */
    suspend fun getPopularSkins(page: Int = 1, pageSize: Int = 20): Result<PaginatedSkinsResponse> =
        runCatching { retryOnFailure { popularSkinsRequest(page, pageSize) } }

    /**
     * Fetches a page of recent skins.
     *
     * @param page 1-based page number.
     * @param pageSize Number of skins per page.
     * @return [Result] wrapping a [PaginatedSkinsResponse].
     */
    suspend fun getRecentSkins(page: Int = 1, pageSize: Int = 20): Result<PaginatedSkinsResponse> =
        runCatching { retryOnFailure { recentSkinsRequest(page, pageSize) } }

    // ── Tags ──────────────────────────────────────────────────────────────────

    suspend fun getAllTags(): Result<List<TagCountDto>> = runCatching {
        // Whatever escapes the retry block, whether a network error, an error status or a parse
        // failure, becomes a failed Result instead of propagating to the caller.
        retryOnFailure {
            // The base URL is read inside the retried block, so each attempt uses the current
            // value.
            val response = client.get("${ApiBaseUrl.get()}/tags/all")
            // Throw before decoding so an error body is never parsed as tags and the retry wrapper
            // sees the failure.
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body<AllTagsResponseDto>().tags
        }
    }
}
