/*
 * Adds a BookApi extension that requests one page of the popular themes listing and decodes it,
 * throwing the converted exception on any non-success status.
 */
package com.draroren.librarian.data.remote

import com.draroren.librarian.domain.player2.PaginatedThemesResponse
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.toApiException
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.isSuccess

/**
 * Fetch popular themes from the Themes API (`/themes?sort=popular`). Returns a page of
 * [PaginatedThemesResponse].
 */
internal suspend fun BookApi.performGetPopularThemes(page: Int, pageSize: Int): PaginatedThemesResponse {
    // The page is clamped to at least 1, so 0 or -3 is sent as 1, while pageSize passes through
    // unchanged.
    val effectivePage = maxOf(1, page)
    val response = client.get(ApiBaseUrl.get() + "/themes") {
        parameter("sort", "popular")
        parameter("page", effectivePage)
        parameter("per_page", pageSize)
    }
    // Checked before decoding, so an error body is never parsed as a themes page.
    if (!response.status.isSuccess()) {
        throw response.toApiException()
    }
    return response.body<PaginatedThemesResponse>()
}
