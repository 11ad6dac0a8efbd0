package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.CreatePlaylistRequest
import com.draroren.librarian.data.remote.dto.PlaylistResponse
import com.draroren.librarian.util.ApiBaseUrl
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

    // Posts a request to the playlists endpoint, retries on failure, and wraps the result.
    suspend fun createPlaylist(request: CreatePlaylistRequest): Result<PlaylistResponse> = runCatching {
        retryOnFailure {
            // The base URL is read inside the retry block, so each attempt calls ApiBaseUrl.get()
            // again.
            val response = client.post("${ApiBaseUrl.get()}/playlists") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // A non-success status throws instead of parsing an error body as PlaylistResponse;
            // runCatching then returns it as a failed Result.
            if (response.status.isSuccess()) response.body() else throw response.toApiException()
        }
    }
}
