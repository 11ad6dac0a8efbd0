package com.draroren.librarian.data.repository

import com.draroren.librarian.data.remote.dto.ClientEventDto
import com.draroren.librarian.data.remote.dto.ClientEventResponse
import com.draroren.librarian.data.remote.dto.ListeningSessionReport
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class BookRepositoryImpl(
    private val httpClient: HttpClient,
) : BookRepository {
    private companion object

    /** Posts the session report; the response status is not checked. */
    override suspend fun reportListeningSession(session: ListeningSessionReport) {
        // Nothing catches here, so an exception escaping retryOnFailure reaches the caller.
        retryOnFailure {
            // Read inside the block, so each attempt uses the current base URL.
            httpClient.post("${ApiBaseUrl.get()}/statistics/report") {
                contentType(ContentType.Application.Json)
                setBody(session)
            }
        }
    }

    /** Sends a client analytics event; non-success responses surface as [Result.failure]. */
    override suspend fun sendClientEvent(event: ClientEventDto): Result<ClientEventResponse> =
        runCatching {
            retryOnFailure {
                val response = httpClient.post("${ApiBaseUrl.get()}/analytics/event") {
                    contentType(ContentType.Application.Json)
                    setBody(event)
                }
                // Thrown inside the retry block, so a bad status reaches retryOnFailure like any
                // exception; whatever escapes becomes the runCatching failure.
                if (!response.status.isSuccess()) throw toApiException(response)
                // Decoded only after the status check, so error bodies are never parsed as
                // ClientEventResponse.
                response.body<ClientEventResponse>()
            }
        }

}
