package com.draroren.librarian.data.remote

import androidx.compose.runtime.internal.StabilityInferred
import com.draroren.librarian.data.remote.dto.ReadingGoalDto
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode

@StabilityInferred(parameters = 0)
class BookApi(
    private val client: HttpClient
) {
    // Fetches the reading goals from the status endpoint, retries on failure, and wraps the outcome in a Result.
    suspend fun getReadingGoals(
    ): Result<List<ReadingGoalDto>> = runCatching {
        retryOnFailure {
            // The base URL is read inside the retried block, so every attempt uses its current
            // value.
            val response = client.get(
                "${ApiBaseUrl.get()}/status/goals"
            )
            // Only 200 counts as success; any other status, even another 2xx, is logged and
            // thrown, ending as a failed Result.
            if (response.status != HttpStatusCode.OK) {
                Napier.e(
                    "Reading Goals Endpoint Error: ${response.status} at status/goals",
                    tag = "BookApi"
                )
                throw response.toApiException()
            }
            // Decoded only after the status check, so error bodies are never parsed as goals.
            response.body<List<ReadingGoalDto>>()
        }
    }

}
