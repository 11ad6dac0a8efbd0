/*
 * Fetches one page of reading history as HistoryEventDto values from one of two backends. When
 * SyncApiTarget has a base URL, it calls the sync server's history route with sync auth and
 * returns its events as they are. Otherwise it reads the status history on ApiBaseUrl and rebuilds
 * each entry as a "completed" event. On failure, both paths throw the exception built from the
 * response.
 */
package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.HistoryEventDto
import com.draroren.librarian.data.remote.dto.HistoryPaginationResponse
import com.draroren.librarian.data.remote.dto.HistoryResponse
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.SyncApiTarget
import com.draroren.librarian.util.toApiException

import io.github.aakira.napier.Napier
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

internal suspend fun BookApi.getHistoryPage(page: Int): List<HistoryEventDto> {
    if (SyncApiTarget.baseUrl != null) {
        val response = client.get {
            url(syncUrl("/history"))
            addSyncAuth()
            parameter("page", page)
        }
        // Any 2xx status counts as success here.
        if (!response.status.isSuccess()) {
            throw response.toApiException()
        }
        return response.body<HistoryResponse>().history
    } else {
        // Without a sync target, read the paginated status history and turn each entry into a completion event
        val response = client.get {
            url("${ApiBaseUrl.get()}/status/history")
            parameter("page", page)
        }
        // Only exactly 200 passes this check, so any other 2xx status also throws.
        if (response.status != HttpStatusCode.OK) {
            Napier.e("History Endpoint Error: ${response.status} at status/history", tag = "BookApi")
            throw response.toApiException()
        }
        val paginationResponse = response.body<HistoryPaginationResponse>()
        // Entries with neither a bookId nor a nested book id are dropped, so the list can be
        // shorter than the server page.
        return paginationResponse.data.mapNotNull { h ->
            val bId = h.bookId ?: h.book?.id ?: return@mapNotNull null
            // A missing id falls back to one built from the book id and updatedAt. positionMs and
            // timestamp are fixed at 0, so the finish time is kept only as the finished_at
            // metadata string.
            HistoryEventDto(
                id = h.id?.toString() ?: "history-$bId-${h.updatedAt}",
                bookId = bId,
                positionMs = 0,
                eventType = "completed",
                timestamp = 0,
                metadata = mapOf(
                    "title" to (h.book?.title ?: "Unknown"),
                    "finished_at" to (h.finishedAt ?: "")
                )
            )
        }
    }
}
