package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.PlaylistDetailResponse
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.isSuccess

@Suppress("TooManyFunctions")
class BookApi(
    @PublishedApi
    internal val client: HttpClient,
) {

    // Fetches one playlist by id, retrying on failure, and wraps the outcome in a Result.
    suspend fun getPlaylist(playlistId: Int): Result<PlaylistDetailResponse> = runCatching {
        retryOnFailure {
            // The base URL is resolved on each request, not fixed when the client is built.
            val response = client.get("${ApiBaseUrl.get()}/playlists/$playlistId")
            // A non-success status throws instead of decoding the error body, so the caller
            // receives a failed Result.
            if (!response.status.isSuccess()) {
                throw response.toApiException()
            }
            response.body<PlaylistDetailResponse>()
        }
    }
}
