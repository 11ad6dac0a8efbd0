package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.PlaylistListResponse
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.isSuccess

class BookApi(
    private val client: HttpClient,
) {

    // Fetches the playlist list; a non-success status is turned into an API exception,
    // and the whole retried request is wrapped in a Result.
    suspend fun getPlaylists(): Result<PlaylistListResponse> = runCatching {
        retryOnFailure {
            // The base URL is read inside the retried block, so every attempt uses its current
            // value.
            val path = "${ApiBaseUrl.get()}/playlists"
            val response = client.get(path)
            // Throwing here hands a bad status to retryOnFailure as a failure rather than a body.
            if (!response.status.isSuccess()) {
                throw response.toApiException()
            }
            response.body()
        }
    }

}
