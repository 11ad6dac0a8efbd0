package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.SyncBookmarksResponse
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess

class BookApi(private val client: HttpClient) {

    suspend fun getSyncBookmarks(since: String? = null): Result<SyncBookmarksResponse> = runCatching {
        retryOnFailure {
            val httpResponse: HttpResponse = client.get(syncUrl("/sync/bookmarks")) {
                addSyncAuth()
                addDeviceHeaders()
                // A null since leaves the parameter out of the query.
                since?.let { parameter("since", it) }
            }
            // A non-2xx status is thrown instead of being parsed as a body, so runCatching returns
            // it as a failed Result.
            if (!httpResponse.status.isSuccess()) throw httpResponse.toApiException()
            httpResponse.body<SyncBookmarksResponse>()
        }
    }
}
