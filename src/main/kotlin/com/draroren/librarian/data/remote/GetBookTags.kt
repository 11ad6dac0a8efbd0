/*
 * Fetches a book's tags, either by server ID or, when no ID is known, by title and optional author
 * on the sync endpoint; both routes share one status check and body decoding.
 */
package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.BookTagsResponseDto
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.toApiException
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.isSuccess

/** Fetch tags for a book by server ID or by title/author search. */
suspend fun BookApi.getBookTags(
    bookId: Int?,
    title: String,
    author: String?,
): BookTagsResponseDto =
    with(this) {
        val response = if (bookId != null) {
            // This route uses the plain base URL and adds no sync auth.
            client.get("${ApiBaseUrl.get()}/books/$bookId/tags")
        } else {
            client.get(syncUrl("/books/tags")) {
                addSyncAuth()
                parameter("title", title)
                // A null author is left out of the query rather than sent empty.
                if (author != null) parameter("author", author)
            }
        }
        if (!response.status.isSuccess()) throw response.toApiException()
        response.body()
    }
