/*
 * Fetches skin gallery pages, single skin details and free skin downloads over HTTP with Ktor, and
 * returns each outcome as a Result. Every request builds its URL from SkinsBaseUrl.get() and
 * attaches a bearer token through withGalleryToken when the settings hold a non-blank one. A
 * non-success status becomes a failure that carries the status code and the response text.
 */
package com.draroren.librarian.data.remote

import com.draroren.librarian.domain.player2.GallerySkin
import com.draroren.librarian.domain.player2.PaginatedSkinsResponse
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.util.SkinsBaseUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess

// Adds the gallery bearer token only when one is configured.
internal fun HttpRequestBuilder.withGalleryToken(settingsManager: SettingsManager?) {
    // A null settingsManager, null settings value or null token each collapse to an empty string,
    // so no Authorization header is sent.
    val token = settingsManager?.settings?.value?.galleryToken.orEmpty()
    if (token.isNotBlank()) {
        header(HttpHeaders.Authorization, "Bearer $token")
    }
}

class SkinStoreApi(
    private val client: HttpClient,
    private val settingsManager: SettingsManager? = null
) {

    suspend fun browseSkins(
        page: Int,
        pageSize: Int,
        sortBy: String,
        query: String?
    ): Result<PaginatedSkinsResponse> = runCatching {
        val response: HttpResponse = client.get("${SkinsBaseUrl.get()}/skins") {
            withGalleryToken(settingsManager)
            // Pages below 1 are clamped, so page 0 or -3 is sent as page=1, while pageSize is
            // passed through unchanged.
            parameter("page", page.coerceAtLeast(1))
            parameter("per_page", pageSize)
            parameter("sort", sortBy)
            // A null or blank query leaves out the search parameter entirely instead of sending an
            // empty value.
            if (!query.isNullOrBlank()) parameter("search", query)
        }
        // error throws an IllegalStateException, which runCatching turns into a Result.failure for
        // the caller.
        if (!response.status.isSuccess()) {
            error("Skin Store request failed: ${response.status.value}: ${response.bodyAsText()}")
        }
        response.body()
    }

    suspend fun getSkinDetails(skinId: String): Result<GallerySkin> = runCatching {
        val response: HttpResponse = client.get("${SkinsBaseUrl.get()}/skins/$skinId") { withGalleryToken(settingsManager) }
        if (!response.status.isSuccess()) {
            error("Skin Store request failed: ${response.status.value}: ${response.bodyAsText()}")
        }
        response.body()
    }

    suspend fun downloadFreeSkin(skinId: String): Result<ByteArray> = runCatching {
        val response: HttpResponse = client.get("${SkinsBaseUrl.get()}/skins/$skinId/download") {
            withGalleryToken(settingsManager)
        }
        if (!response.status.isSuccess()) {
            error("Skin Store download failed: ${response.status.value}: ${response.bodyAsText()}")
        }
        // The whole response body is read into memory as one byte array.
        response.body()
    }
}
