package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.DiscoveryShelfDto
import com.draroren.librarian.data.remote.dto.DiscoveryShelvesResponse
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.http.isSuccess

// Discovery shelf calls: fetch the shelves and ask the server to refresh them.
class BookApi(private val client: HttpClient) {

    suspend fun getDiscoveryShelves(perPage: Int = 10): Result<List<DiscoveryShelfDto>> =
        runCatching {
            retryOnFailure {
                val response = client.get("${ApiBaseUrl.get()}/discovery/shelves") {
                    parameter("per_page", perPage)
                }
                // A non-success status is thrown rather than returned, so retryOnFailure treats it
                // as a failure, and runCatching turns whatever finally escapes into
                // Result.failure.
                if (!response.status.isSuccess()) throw response.toApiException()
                response.body<DiscoveryShelvesResponse>().data
            }
        }

    suspend fun refreshDiscoveryShelves(): Result<Unit> = runCatching {
        // Unlike the shelf fetch, this POST is sent once, with no retry wrapper.
        val response = client.post("${ApiBaseUrl.get()}/discovery/refresh")
        if (!response.status.isSuccess()) throw response.toApiException()
    }

}
