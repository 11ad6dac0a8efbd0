package com.draroren.librarian.data.remote

import com.draroren.librarian.domain.player2.GallerySkin
import com.draroren.librarian.util.SkinsBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class BookApi(private val client: HttpClient) {

    /**
     * If all three optional arguments are null, an empty JSON object is sent.
     */
    suspend fun updateSkinMetadata(
        skinId: String,
        name: String? = null,
        description: String? = null,
        isPublic: Boolean? = null,
    ): Result<GallerySkin> = runCatching {
        retryOnFailure {
            // Only the fields that were given are sent in the PATCH body.
            val body = buildMap<String, Any> {
                name?.let { put("name", it) }
                description?.let { put("description", it) }
                isPublic?.let { put("is_public", it) }
            }
            // The base URL is read again on every attempt.
            val response = client.patch("${SkinsBaseUrl.get()}/skins/$skinId") {
                contentType(ContentType.Application.Json)
                setBody(body)
            }
            // A non-success status is thrown rather than returned, so it reaches retryOnFailure,
            // and anything it rethrows ends up as a failed Result from runCatching.
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body<GallerySkin>()
        }
    }

}
