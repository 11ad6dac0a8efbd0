package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.ReassignEventsRequest
import com.draroren.librarian.data.remote.dto.ReassignEventsResponse
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class BookApi(private val client: HttpClient) {

    /**
     * Reassign progress events from one book to another.
     *
     * Posts the request, checks the status, decodes the reply, and wraps the outcome
     * in a Result, retrying on failure.
     */
    suspend fun reassignEvents(request: ReassignEventsRequest): Result<ReassignEventsResponse> =
        runCatching {
        retryOnFailure {
            // The base URL is read inside the retried block, so each attempt uses its current
            // value.
            val response = client.post("${ApiBaseUrl.get()}/books/match/reassign-events") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            // A non-success status is thrown rather than decoded, so an error body is never read
            // as a response and the attempt counts as failed.
            if (!response.status.isSuccess()) {
                throw response.toApiException()
            }

            // A decoding error also throws and ends in the failed Result.
            response.body<ReassignEventsResponse>()
        }
    }
}
