package com.draroren.librarian.data.remote

import com.draroren.librarian.domain.player2.GallerySkin
import com.draroren.librarian.util.SkinsBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class BookApi(private val client: HttpClient) {
    /**
     * Any exception, including the last one left after retries, comes back as a failed Result
     * instead of being thrown.
     */
    suspend fun forkSkin(skinId: String, name: String, description: String? = null): Result<GallerySkin> = runCatching {
        retryOnFailure {
            val response = client.post("${SkinsBaseUrl.get()}/skins/$skinId/fork") {
                contentType(ContentType.Application.Json)
                setBody(mapOf("name" to name, "description" to description))
            }
            // A non-success status is thrown so retryOnFailure sees it as a failure, not a
            // response to decode.
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body<GallerySkin>()
        }
    }
}
