/*
 * Requests one page of themes sorted by recency from the API's themes endpoint, decoding a
 * successful body into PaginatedThemesResponse and throwing the converted API exception on any
 * non-success status.
 */
package com.draroren.librarian.data.remote

import com.draroren.librarian.domain.player2.PaginatedThemesResponse
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.toApiException
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.isSuccess

private suspend fun BookApi.recentThemesPage(page: Int, pageSize: Int): PaginatedThemesResponse {
    // Pages start at 1, so a page of 0 or -2 is sent as 1; pageSize is sent unchecked.
    val effectivePage = maxOf(1, page)
    val response = client.get("${ApiBaseUrl.get()}/themes") {
        parameter("sort", "recent")
        parameter("page", effectivePage)
        parameter("per_page", pageSize)
    }
    if (!response.status.isSuccess()) throw response.toApiException()
    return response.body()
}
