/*
 * Posts a queue ordering to the server as JSON, pairing each item id with its 1-based list
 * position; a non-success status is thrown as an exception, and success returns nothing.
 */
package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.QueueItemDto
import com.draroren.librarian.data.remote.dto.QueueOrderItem
import com.draroren.librarian.data.remote.dto.ReorderQueueRequest
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.toApiException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

internal suspend fun BookApi.reorderQueueAttempt(queueItems: List<QueueItemDto>) {
    // Positions come from the list order, not from any field of the items: [a, b, c] becomes
    // (a,1), (b,2), (c,3).
    val request = ReorderQueueRequest(
        queueItems.mapIndexed { index, item ->
            QueueOrderItem(item.id, index + 1)
        }
    )
    val response = client.post("${ApiBaseUrl.get()}/status/queue/reorder") {
        contentType(ContentType.Application.Json)
        setBody(request)
    }
    if (!response.status.isSuccess()) throw response.toApiException()
}
