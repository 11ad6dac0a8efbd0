package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.HealthPingResponse
import com.draroren.librarian.util.toApiException
import com.draroren.librarian.util.retryOnFailure
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.isSuccess

class BookApi(
    private val client: HttpClient
) {
    /** Ping the health endpoint. Returns success if the sync server is reachable. */
    suspend fun pingHealth(): Result<HealthPingResponse> = runCatching {
        retryOnFailure {
            val response = client.get("${syncUrl("/health/ping")}")
            // Throws on a non-2xx status so the Result fails instead of parsing an error body.
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body<HealthPingResponse>()
        }
    }

    /**
     * Test a server URL by pinging its /health/ping endpoint.
     * No base URL requirement.
     */
    suspend fun testServerUrl(url: String): Boolean {
        return try {
            val trimmed = url.trimEnd('/')
            val response = client.get("$trimmed/health/ping")
            response.status.isSuccess()
        } catch (e: Exception) {
            false
        }
    }

}
