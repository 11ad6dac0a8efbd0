package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.SyncBookmarksRequest
import com.draroren.librarian.data.remote.dto.SyncBookmarksResponse
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class BookApi(private val client: HttpClient) {

    // Uploads the bookmark sync request with sync auth and device headers, retrying on failure.
    suspend fun pushSyncBookmarks(request: SyncBookmarksRequest): Result<SyncBookmarksResponse> = runCatching {
        // Whatever escapes the retry, including the API errors thrown below, becomes a failed
        // Result instead of reaching the caller.
        retryOnFailure {
            // Each attempt builds and sends a new POST with the same body.
            val response: HttpResponse = client.post(syncUrl("/sync/bookmarks")) {
                addSyncAuth()
                addDeviceHeaders()
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            when {
                // Only 2xx responses are decoded; any other status is thrown as a failure.
                response.status.isSuccess() -> response.body<SyncBookmarksResponse>()
                else -> throw response.toApiException()
            }
        }
    }

}
