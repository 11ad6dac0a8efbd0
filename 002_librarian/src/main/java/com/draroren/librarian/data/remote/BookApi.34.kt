package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.ListeningSessionReport
import com.draroren.librarian.data.remote.dto.SessionReportResponse
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * API client for interacting with the Library API.
 */
class BookApi(
    private val client: HttpClient,
) {
    suspend fun reportListeningSession(
        session: ListeningSessionReport
    ): Result<SessionReportResponse> = runCatching {
        retryOnFailure {
            // Built inside the retry block so each attempt sends a fresh request and reapplies
            // addSyncAuth.
            val response = client.post {
                url(syncUrl("/statistics/report"))
                addSyncAuth()
                contentType(ContentType.Application.Json)
                setBody(session)
            }
            // Throwing rather than returning hands non-success statuses to retryOnFailure and, if
            // that rethrows, to runCatching, so callers get them as Result failures.
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body<SessionReportResponse>()
        }
    }

}
