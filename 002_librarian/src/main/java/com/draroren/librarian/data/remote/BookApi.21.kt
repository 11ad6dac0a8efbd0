package com.draroren.librarian.data.remote

import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.isSuccess

class BookApi(private val client: HttpClient) {
    /** Downloads the cover image as raw bytes. Failures are returned as a failed Result. */
    suspend fun getCoverImage(bookId: Int): Result<ByteArray> = runCatching {
        retryOnFailure {
            // The base URL is read on every attempt, so retries pick up its current value.
            val response = client.get("${ApiBaseUrl.get()}/books/$bookId/cover")
            if (!response.status.isSuccess()) {
                // Throwing makes a non-success status a failure retryOnFailure sees; otherwise an
                // error body would come back as image bytes.
                throw response.toApiException()
            }
            response.body()
        }
    }

    /** Downloads a single audio file as raw bytes, retrying on failure. */
    suspend fun downloadAudioFile(bookId: Int, filename: String): Result<ByteArray> = runCatching {
        retryOnFailure {
            downloadAudioFileAttempt(filename, bookId)
        }
    }

}
