package com.draroren.librarian.data.remote

import com.draroren.librarian.domain.player2.GallerySkin
import com.draroren.librarian.util.SkinsBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.http.isSuccess

class BookApi(
    private val client: HttpClient
) {
    /** Deletes a skin from the skins service, retrying on failure. */
    suspend fun deleteSkinFromServer(skinId: String): Result<Unit> = runCatching {
        retryOnFailure {
            // The base URL is read inside the block, so it is read again on every attempt.
            client.delete("${SkinsBaseUrl.get()}/skins/$skinId")
            Unit
        }
    }

    /** Fetches a skin's details from the skins service, retrying on failure. */
    suspend fun getSkinDetails(skinId: String): Result<GallerySkin> = runCatching {
        retryOnFailure {
            val response = client.get("${SkinsBaseUrl.get()}/skins/$skinId")
            // A non-2xx status is thrown rather than decoded as a skin, so it reaches
            // retryOnFailure and, if still thrown, becomes a failed Result.
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body<GallerySkin>()
        }
    }
}
