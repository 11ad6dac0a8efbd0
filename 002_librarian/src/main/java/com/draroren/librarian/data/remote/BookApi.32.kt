package com.draroren.librarian.data.remote

import com.draroren.librarian.domain.player2.CustomizationUploadResponse
import com.draroren.librarian.domain.player2.PaginatedThemesResponse
import com.draroren.librarian.domain.player2.SkinCustomization
import com.draroren.librarian.util.SkinsBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess

// Each call wraps a retried network request in runCatching and returns its outcome as a Result.
class BookApi(private val client: HttpClient) {

    suspend fun uploadCustomization(
        skinId: String,
        type: String,
        visibility: String,
        value: String? = null,
        imageBytes: ByteArray? = null
    ): Result<CustomizationUploadResponse> = runCatching {
        retryOnFailure {
            performUploadCustomization(type, imageBytes, skinId, visibility, value)
        }
    }

    suspend fun getSkinCustomizations(skinId: String): Result<List<SkinCustomization>> = runCatching {
        retryOnFailure {
            // The base URL is read inside the retried block, so every attempt uses the current
            // value from SkinsBaseUrl.
            val response: HttpResponse = client.get("${SkinsBaseUrl.get()}/skins/$skinId/customizations")
            // Non-2xx responses are turned into an API exception instead of being parsed.
            if (!response.status.isSuccess()) throw response.toApiException()
            // A body that cannot be parsed as a list throws, and runCatching turns that into a
            // failed Result.
            response.body<List<SkinCustomization>>()
        }
    }

    /**
     * Defaults ask for page 1 with 20 themes per page.
     */
    suspend fun getPopularThemes(page: Int = 1, pageSize: Int = 20): Result<PaginatedThemesResponse> = runCatching {
        retryOnFailure { performGetPopularThemes(page, pageSize) }
    }
}
