package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.ShelfBooksResponse
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess

class BookApi(private val client: HttpClient) {
    /**
     * runCatching turns non-2xx statuses and client errors into a failed Result instead of
     * throwing.
     */
    suspend fun dismissDiscoveryShelf(shelfKey: String): Result<Unit> = runCatching {
        // Path-encoding keeps a key containing slashes or spaces as one URL segment.
        val response = client.delete("${ApiBaseUrl.get()}/discovery/shelves/${shelfKey.encodeURLPathPart()}")
        if (response.status.isSuccess()) Unit else throw response.toApiException()
    }

    suspend fun getShelfBooks(
        shelfKey: String,
        page: Int,
        perPage: Int,
        tagSpecs: List<String>,
    ): Result<ShelfBooksResponse> = runCatching {
        // Only this read is retried; the delete is sent once.
        retryOnFailure {
            val response = client.get("${ApiBaseUrl.get()}/discovery/shelves/${shelfKey.encodeURLPathPart()}/books") {
                parameter("page", page)
                parameter("per_page", perPage)
                // Each tag becomes its own repeated tags[] parameter; an empty list sends none.
                tagSpecs.forEach { parameter("tags[]", it) }
            }
            if (response.status.isSuccess()) response.body<ShelfBooksResponse>()
            else throw response.toApiException()
        }
    }
}
