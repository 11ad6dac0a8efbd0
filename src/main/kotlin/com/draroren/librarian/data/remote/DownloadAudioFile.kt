/*
 * Fetches one audio file of a book as raw bytes, building the download URL from the base URL, the
 * book ID and the encoded filename.
 */
package com.draroren.librarian.data.remote

import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.toApiException
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.isSuccess

/** Download a single audio file from a book. Filename is URL-encoded. */
internal suspend fun BookApi.downloadAudioFileAttempt(filename: String, bookId: Int): ByteArray =
    with(this) {
        val encoded = encodeDownloadPathSegments(filename)
        val response = client.get("${ApiBaseUrl.get()}/books/$bookId/download/$encoded")
        // A failed status throws before the body is read, so callers never receive error bytes as
        // audio.
        if (!response.status.isSuccess()) throw response.toApiException()
        response.body()
    }
