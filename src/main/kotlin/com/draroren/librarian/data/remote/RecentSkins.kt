/*
 * Adds a BookApi extension that fetches one page of recently sorted skins from the host given by
 * SkinsBaseUrl, not ApiBaseUrl, and decodes it.
 */
package com.draroren.librarian.data.remote

import com.draroren.librarian.domain.player2.PaginatedSkinsResponse
import com.draroren.librarian.util.SkinsBaseUrl
import com.draroren.librarian.util.toApiException
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.isSuccess

/**
 * Fetch recent skins from the Skins API (`/skins?sort=recent`). Returns a page of
 * [PaginatedSkinsResponse].
 */
internal suspend fun BookApi.recentSkinsRequest(page: Int, pageSize: Int): PaginatedSkinsResponse {
    // The same clamp as the themes request applies here: a page below 1, such as 0, is requested
    // as page 1.
    val effectivePage = maxOf(1, page)
    val response = client.get(SkinsBaseUrl.get() + "/skins") {
        parameter("sort", "recent")
        parameter("page", effectivePage)
        parameter("per_page", pageSize)
    }
    // A failed status becomes the exception built by toApiException, so callers never receive a
    // partial page.
    if (!response.status.isSuccess()) {
        throw response.toApiException()
    }
    return response.body<PaginatedSkinsResponse>()
}
