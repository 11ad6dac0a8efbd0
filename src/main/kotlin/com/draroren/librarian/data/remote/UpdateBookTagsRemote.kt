/*
 * Builds a tag-update request from scope, group, title, author and tags, then PUTs it as JSON with
 * sync authentication.
 */
package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.UpdateBookTagsRequest
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.toApiException
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

internal suspend fun BookApi.updateBookTagsRemote(
    scope: String,
    groupId: Int?,
    title: String?,
    author: String?,
    tags: List<String>,
    bookId: Int?
) {
    val request = UpdateBookTagsRequest(
        scope = scope,
        groupId = groupId,
        title = title,
        author = author,
        tags = tags
    )
    // With a book id the request targets that book under the configured base URL. Without one it
    // goes to the sync tags endpoint.
    val url = if (bookId != null) {
        "${ApiBaseUrl.get()}/books/$bookId/tags"
    } else {
        syncUrl("/books/tags")
    }
    val response = client.put(url) {
        // Sync authentication is added whichever URL was chosen.
        addSyncAuth()
        contentType(ContentType.Application.Json)
        setBody(request)
    }
    // A success status returns nothing, and any other status is thrown as an API exception.
    if (response.status.isSuccess()) return
    throw response.toApiException()
}
