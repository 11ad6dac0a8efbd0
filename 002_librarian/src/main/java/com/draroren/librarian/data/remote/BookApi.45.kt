package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.ReorderPlaylistRequest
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

class BookApi(private val client: HttpClient) {

    // ===============================
    // Playlist item management
    // ===============================

    suspend fun removeBookFromPlaylist(playlistId: Int, bookId: Int): Result<Unit> = runCatching {
        retryOnFailure {
            // The base URL is read inside the retried block, so each attempt builds its URL
            // afresh.
            val response = client.delete("${ApiBaseUrl.get()}/playlists/$playlistId/books/$bookId")
            // Throwing on a non-2xx status makes the retried block fail, so the caller gets a
            // failed Result rather than Unit.
            if (!response.status.isSuccess()) throw response.toApiException()
        }
    }

    suspend fun reorderPlaylist(playlistId: Int, request: ReorderPlaylistRequest): Result<Unit> = runCatching {
        retryOnFailure {
            val response = client.post("${ApiBaseUrl.get()}/playlists/$playlistId/reorder") {
                // The JSON content type tells the client to serialize the request as JSON.
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            if (!response.status.isSuccess()) throw response.toApiException()
        }
    }
}
