/*
 * Requests one page of skin search results from the skins base URL and decodes the paged reply.
 */
package com.draroren.librarian.data.remote

import com.draroren.librarian.domain.player2.PaginatedSkinsResponse
import com.draroren.librarian.util.SkinsBaseUrl
import com.draroren.librarian.util.toApiException
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.isSuccess

internal suspend fun BookApi.searchSkinsPage(
    page: Int,
    query: String,
    pageSize: Int
): PaginatedSkinsResponse {
    // Clamps the page to at least 1, so page 0 or -3 requests page 1.
    val effectivePage = maxOf(1, page)
    val response = client.get("${SkinsBaseUrl.get()}/skins") {
        parameter("search", query)
        parameter("page", effectivePage)
        parameter("per_page", pageSize)
    }
    // Failures throw before decoding, so body() only parses successful replies.
    if (!response.status.isSuccess()) throw response.toApiException()
    return response.body()
}
