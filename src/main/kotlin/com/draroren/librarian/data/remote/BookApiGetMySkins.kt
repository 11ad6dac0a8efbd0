/*
 * Fetches one page of the current user's skins from the skins service, as an extension on BookApi
 * that uses its client and settingsManager. withGalleryToken runs inside the request builder
 * before the call is sent. A non-success status is thrown as the exception from toApiException, so
 * callers only ever receive a parsed PaginatedSkinsResponse.
 */
package com.draroren.librarian.data.remote

import com.draroren.librarian.domain.player2.PaginatedSkinsResponse
import com.draroren.librarian.util.SkinsBaseUrl
import com.draroren.librarian.util.toApiException
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess

/** GET /skins/my-skins — paginated skins of the current user. */
internal suspend fun BookApi.fetchMySkins(
    page: Int,
    pageSize: Int,
): PaginatedSkinsResponse {
    // Pages are treated as 1-based: a page of 0 or -3 is sent as 1, while pageSize is sent as
    // given.
    val effectivePage = page.coerceAtLeast(1)
    val response: HttpResponse = client.get {
        url(SkinsBaseUrl.get() + "/skins/my-skins")
        withGalleryToken(settingsManager)
        parameter("page", effectivePage)
        parameter("per_page", pageSize)
    }
    // The status is checked before body(), so an error reply is never parsed as a skins page.
    if (!response.status.isSuccess()) {
        throw response.toApiException()
    }
    return response.body<PaginatedSkinsResponse>()
}
