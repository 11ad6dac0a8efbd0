package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.ProgressListResponse
import com.draroren.librarian.data.remote.dto.ReadingProgressDto
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.isSuccess

class BookApi(private val client: HttpClient) {

    /**
     * Errors come back as Result.failure instead of being thrown.
     */
    suspend fun getAllReadingProgress(): Result<List<ReadingProgressDto>> = runCatching {
        retryOnFailure {
            val response = client.get("${ApiBaseUrl.get()}/progress")
            // A non-success status is thrown rather than parsed, so it fails the attempt instead
            // of reading an error body as progress.
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body<ProgressListResponse>().progress
        }
    }
}
