package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.DownloadManifestResponse
import com.draroren.librarian.data.remote.dto.FileChunksResponse
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess

// Remote calls that return a Result: the manifest download and the file chunk listing,
// each run through a retry wrapper.
class BookApi(
    private val client: HttpClient,
) {

    suspend fun getStandardManifest(bookId: Int): Result<DownloadManifestResponse> =
        runCatching {
            // Whatever still fails after retryOnFailure becomes a failed Result instead of being
            // thrown.
            retryOnFailure {
                // The base URL is read inside the retried block, so every attempt uses its current
                // value.
                val response = client.get("${ApiBaseUrl.get()}/books/$bookId/download-manifest")
                // A non-success status is thrown so retryOnFailure handles it like a network
                // failure, not parsing an error body.
                if (!response.status.isSuccess()) throw response.toApiException()
                response.body<DownloadManifestResponse>()
            }
        }

    suspend fun getFileChunks(bookId: Int, filename: String): Result<FileChunksResponse> =
        runCatching {
            retryOnFailure {
                val response: HttpResponse = client.get("${ApiBaseUrl.get()}/books/$bookId/files/$filename/chunks")
                if (!response.status.isSuccess()) throw response.toApiException()
                response.body<FileChunksResponse>()
            }
        }

}
