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
    // Fetches the reading progress list for one device, with retries and error mapping.
    suspend fun getProgressByDevice(deviceId: String): Result<List<ReadingProgressDto>> =
        runCatching {
            // Any exception leaving this block, including the mapped API error, becomes a failed
            // Result instead of propagating.
            retryOnFailure {
                val response = client.get("${ApiBaseUrl.get()}/progress/device/$deviceId")
                // Only 2xx responses are decoded; other statuses throw, so error bodies are never
                // parsed as progress.
                if (response.status.isSuccess()) {
                    response.body<ProgressListResponse>().progress
                } else throw response.toApiException()
            }
        }
}
