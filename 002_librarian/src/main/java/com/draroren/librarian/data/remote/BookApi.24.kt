package com.draroren.librarian.data.remote

import androidx.compose.runtime.internal.StabilityInferred
import com.draroren.librarian.data.remote.dto.BookDto
import com.draroren.librarian.data.remote.dto.HealthStatusResponse
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

@StabilityInferred(parameters = 0)
class BookApi(private val client: HttpClient, private val json: Json) {

    /**
     * Errors left after retries become a failed Result, whereas getBookById throws them.
     */
    suspend fun getSystemHealth(): Result<HealthStatusResponse> = runCatching {
        retryOnFailure {
            val response = client.get(syncUrl("/health"))
            // Throwing hands non-success statuses to retryOnFailure instead of decoding an error
            // body.
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body<HealthStatusResponse>()
        }
    }

    suspend fun getBookById(bookId: Int): BookDto = retryOnFailure {
        val response = client.get("${ApiBaseUrl.get()}/books/$bookId") {
            parameter("enhanced", true)
        }
        if (!response.status.isSuccess()) throw response.toApiException()
        decodeBookResponse(response)
    }

    // The book may be wrapped in a "data" or "book" envelope, or be the root itself.
    private suspend fun decodeBookResponse(response: HttpResponse): BookDto {
        // Read as text so the envelope can be inspected before decoding.
        val text = response.bodyAsText()
        val root = json.parseToJsonElement(text)
        // "data" wins over "book", even when "data" holds a JSON null; a non-object root is
        // decoded directly.
        val bookElement = (root as? JsonObject)?.let { obj ->
            obj["data"] ?: obj["book"]
        } ?: root
        return json.decodeFromJsonElement(BookDto.serializer(), bookElement)
    }
}
