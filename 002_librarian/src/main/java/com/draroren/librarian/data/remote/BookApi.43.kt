package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.PlaylistResponse
import com.draroren.librarian.data.remote.dto.UpdatePlaylistRequest
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class BookApi(private val client: HttpClient) {
    /**
     * Sends the playlist update with retries; any failure, including a non-success
     * response, is returned as a failed Result.
     */
    suspend fun updatePlaylist(playlistId: Int, request: UpdatePlaylistRequest): Result<PlaylistResponse> = runCatching {
        retryOnFailure {
            // The base URL is read inside the block, so each attempt uses its current value.
            val response = client.put("${ApiBaseUrl.get()}/playlists/$playlistId") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // Throwing turns a non-success status into a failed attempt, so retryOnFailure sees it
            // and a final failure becomes the failed Result.
            if (!response.status.isSuccess()) throw response.toApiException()
            // A body that cannot be read as PlaylistResponse also fails the Result.
            response.body()
        }
    }
}
