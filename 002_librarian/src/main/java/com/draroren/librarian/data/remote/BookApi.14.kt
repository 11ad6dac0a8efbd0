package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.QueueItemDto
import com.draroren.librarian.data.remote.dto.UserBookStatusDto
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.prepareGet
import io.ktor.http.HttpStatusCode

class BookApi(private val client: HttpClient) {

    // Loads the reading queue and maps each status entry with a known book id to a QueueItemDto.
    suspend fun getQueue(): Result<List<QueueItemDto>> = runCatching {
        retryOnFailure {
            val response = client.prepareGet("${ApiBaseUrl.get()}/status/list/queue").execute()
            // Any status other than 200, including other 2xx codes, is logged and thrown as an
            // error.
            if (response.status != HttpStatusCode.OK) {
                Napier.e("Queue Endpoint Error: ${response.status} at status/list/queue", tag = "BookApi")
                throw response.toApiException()
            }
            val statuses: List<UserBookStatusDto> = response.body()
            statuses.mapNotNull { status ->
                val bId = status.bookId ?: status.book?.id ?: return@mapNotNull null
                // A status without its own id takes the book id. Missing title, authors or target
                // date get display placeholders instead of null.
                QueueItemDto(
                    id = status.id ?: bId,
                    bookId = bId,
                    title = status.book?.title ?: "Unknown Book",
                    authors = status.book?.authorsList?.joinToString(", ") ?: "Unknown Author",
                    coverUrl = status.book?.coverUrl,
                    order = status.order,
                    targetDate = status.targetDate ?: "Soon",
                    coverUpdatedAt = status.updatedAt
                )
            }
        }
    }
}
