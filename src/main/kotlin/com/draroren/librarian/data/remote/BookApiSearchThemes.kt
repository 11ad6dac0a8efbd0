/*
 * Requests one page of theme search results from the general API base URL, with the same paging
 * and error handling as the skins search.
 */
package com.draroren.librarian.data.remote

import com.draroren.librarian.domain.player2.PaginatedThemesResponse
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.toApiException
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.isSuccess

internal suspend fun BookApi.searchThemesPage(
    page: Int,
    query: String,
    pageSize: Int
): PaginatedThemesResponse {
    // Page 0 or -3 is sent as page 1.
    val effectivePage = maxOf(1, page)
    val response = client.get("${ApiBaseUrl.get()}/themes") {
        parameter("search", query)
        parameter("page", effectivePage)
        parameter("per_page", pageSize)
    }
    // A non-success status throws instead of decoding the themes body.
    if (!response.status.isSuccess()) throw response.toApiException()
    return response.body()
}
