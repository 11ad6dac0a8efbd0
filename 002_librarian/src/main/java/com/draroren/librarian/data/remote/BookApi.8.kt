package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.SyncProgressItem
import com.draroren.librarian.data.remote.dto.SyncRequest
import com.draroren.librarian.data.remote.dto.UpdateProgressRequest
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.util.SyncApiTarget
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.time.Instant

class BookApi(
    private val client: HttpClient
) {
    // Sends reading progress to the sync endpoint when a sync target is configured,
    // otherwise to the book's progress endpoint; a non-success status is thrown as an API exception.
    suspend fun updateReadingProgress(
        bookId: Int,
        positionMs: Long,
        progress: Int,
        currentChapter: Int? = null,
        currentChapterName: String? = null,
        title: String? = null,
        author: String? = null,
        apiId: Int? = null
    ): Result<Unit> = runCatching {
        retryOnFailure {
            val response: HttpResponse =
                if (SyncApiTarget.baseUrl != null) {
                    // One timestamp serves as both the request timestamp and the item's
                    // lastPlayed, so the two always match. Instant.toString gives an ISO-8601 UTC
                    // string.
                    val ts = Instant.fromEpochMilliseconds(
                        PlatformTime.currentTimeMillis()
                    ).toString()
                    client.post(syncUrl("/sync/progress")) {
                        addSyncAuth()
                        addDeviceHeaders()
                        contentType(ContentType.Application.Json)
                        // The item falls back to the local bookId when apiId is null. Chapter
                        // fields are dropped on this path, and title and author are sent only
                        // here.
                        setBody(
                            SyncRequest(
                                timestamp = ts,
                                items = listOf(
                                    SyncProgressItem(
                                        absBookId = apiId ?: bookId,
                                        title = title,
                                        author = author,
                                        positionMs = positionMs,
                                        progressPercent = progress,
                                        lastPlayed = ts
                                    )
                                )
                            )
                        )
                    }
                } else {
                    client.put("${ApiBaseUrl.get()}/books/$bookId/progress") {
                        contentType(ContentType.Application.Json)
                        // position_seconds truncates toward zero, so 90_999 ms becomes 90. Title,
                        // author and apiId are not sent on this path.
                        setBody(
                            UpdateProgressRequest(
                                device_id = getDeviceId(),
                                position_seconds = (positionMs / 1000).toInt(),
                                current_chapter = currentChapter,
                                current_chapter_name = currentChapterName
                            )
                        )
                    }
                }
            // Only 2xx counts as success. The throw happens inside retryOnFailure, and runCatching
            // turns whatever escapes into Result.failure.
            if (!response.status.isSuccess()) throw response.toApiException()
        }
    }

}
