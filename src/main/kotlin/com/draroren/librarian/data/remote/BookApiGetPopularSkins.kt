/*
 * Fetches one page of skins sorted by popularity from the skins service, using BookApi's client.
 * Unlike the my-skins request, it attaches no gallery token. A non-success status is thrown via
 * toApiException; otherwise the body is parsed into a PaginatedSkinsResponse.
 */
package com.draroren.librarian.data.remote

import com.draroren.librarian.domain.player2.PaginatedSkinsResponse
import com.draroren.librarian.util.SkinsBaseUrl
import com.draroren.librarian.util.toApiException
import io.github.aakira.napier.Napier
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess

/** GET /skins?sort=popular — paginated popular skins. */
internal suspend fun BookApi.popularSkinsRequest(
    page: Int,
    pageSize: Int,
): PaginatedSkinsResponse {
    // The raw page is logged before clamping, so a logged page=0 is still requested as page 1.
    Napier.d("getPopularSkins: page=$page, pageSize=$pageSize", tag = "BookApi")
    // Values below 1 are raised to 1, so page=-2 sends page=1.
    val effectivePage = page.coerceAtLeast(1)
    val response: HttpResponse = client.get {
        url(SkinsBaseUrl.get() + "/skins")
        parameter("sort", "popular")
        parameter("page", effectivePage)
        parameter("per_page", pageSize)
    }
    if (!response.status.isSuccess()) {
        throw response.toApiException()
    }
    return response.body<PaginatedSkinsResponse>()
}
