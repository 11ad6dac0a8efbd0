package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.TagFilterDto
import com.draroren.librarian.data.remote.dto.TagFilterListResponse
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.isSuccess

class BookApi(private val client: HttpClient) {

    // ─── User ─────────────────────────────────────────────────────────────────

    // Loads the current user's tag filters, retrying the request on failure.
    suspend fun getMyTagFilters(): Result<List<TagFilterDto>> = runCatching {
        // Any exception escaping this block is caught by runCatching, so callers get a failed
        // Result, never a throw.
        retryOnFailure {
            val resp = client.get("${ApiBaseUrl.get()}/users/me/tag-filters")
            // Throwing on a non-2xx status keeps error bodies from being parsed as
            // TagFilterListResponse.
            if (!resp.status.isSuccess()) throw resp.toApiException()
            val body: TagFilterListResponse = resp.body()
            body.data
        }
    }

}
