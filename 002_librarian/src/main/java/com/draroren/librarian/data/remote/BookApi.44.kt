package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.AddBookToPlaylistRequest
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class BookApi internal constructor(private val client: HttpClient) {

    // Each call is retried on failure; errors end up in the returned Result.
    suspend fun deletePlaylist(playlistId: Int): Result<Unit> = runCatching {
        retryOnFailure {
            val response = client.delete(ApiBaseUrl.get() + "/playlists/" + playlistId)
            // A non-success status is thrown rather than returned, so the retry treats it as a
            // failure and the Result carries it. Without the throw, an error response would come
            // back as success.
            if (!response.status.isSuccess()) throw response.toApiException()
        }
    }

    suspend fun addBookToPlaylist(
        playlistId: Int,
        request: AddBookToPlaylistRequest,
    ): Result<Unit> = runCatching {
        retryOnFailure {
            val response = client.post(ApiBaseUrl.get() + "/playlists/" + playlistId + "/books") {
                // Ktor uses this content type to pick a JSON serializer for the request object
                // passed to setBody.
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            if (!response.status.isSuccess()) throw response.toApiException()
        }
    }

}
