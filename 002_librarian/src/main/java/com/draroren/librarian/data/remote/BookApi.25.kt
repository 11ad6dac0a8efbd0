package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.BookTagsResponseDto
import com.draroren.librarian.data.remote.dto.PopularTagsResponseDto
import com.draroren.librarian.data.remote.dto.UpdateBookTagsRequestDto
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * HTTP client for the catalog server's book endpoints.
 *
 * Every request runs inside the `retryOnFailure` wrapper and is wrapped in a
 * [Result]. Non-2xx responses are converted with `toApiException` and thrown.
 */
class BookApi(
    private val client: HttpClient,
) {

    /**
     * Update the tags of a book on the catalog server.
     */
    suspend fun updateBookTags(
        bookId: Int?,
        title: String,
        author: String?,
        scope: String,
        groupId: Int?,
        tags: List<String>,
    ): Result<Unit> = runCatching {
        retryOnFailure {
            // Built inside the retry block, so each attempt sends the same request rebuilt from
            // the arguments.
            val request = UpdateBookTagsRequestDto(
                scope = scope,
                groupId = groupId,
                title = title,
                author = author,
                tags = tags,
                bookId = bookId,
            )
            val response = client.put(syncUrl("/tags/book")) {
                addSyncAuth()
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            if (!response.status.isSuccess()) {
                // Thrown inside the retry block, so `retryOnFailure` sees the failure first;
                // whatever it finally rethrows is turned into a failed Result by `runCatching`.
                throw response.toApiException()
            }
        }
    }

    /**
     * Fetch book tags for a single book by ID or title/author.
     * Returns the raw DTO.
     */
    suspend fun getBookTags(
        bookId: Int?,
        title: String,
        author: String?,
    ): Result<com.draroren.librarian.data.remote.dto.BookTagsResponseDto> =
        runCatching {
            retryOnFailure {
                val response = client.get(syncUrl("/tags/book")) {
                    addSyncAuth()
                    // book_id is sent only when known; title is always sent so the server can
                    // still match by title and author.
                    if (bookId != null) {
                        parameter("book_id", bookId)
                    }
                    parameter("title", title)
                    // Ktor adds no query parameter for a null value, so a null author is simply
                    // omitted.
                    parameter("author", author)
                }
                if (!response.status.isSuccess()) {
                    throw response.toApiException()
                }
                // Decoded only after the status check, so error bodies are never parsed as this
                // DTO.
                response.body<BookTagsResponseDto>()
            }
        }

    /**
     * Fetch popular tags from the catalog server.
     */
    suspend fun getPopularTags(limit: Int = 20): Result<List<String>> =
        runCatching {
            retryOnFailure {
                val response = client.get(syncUrl("/tags/popular")) {
                    addSyncAuth()
                    parameter("limit", limit)
                }
                if (!response.status.isSuccess()) {
                    throw response.toApiException()
                }
                // Only the tag list is returned; other fields of the response are dropped.
                response.body<PopularTagsResponseDto>().tags
            }
        }

}
