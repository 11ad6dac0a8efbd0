/*
 * Fetches the remote queue on a background coroutine and starts a download for each queued book
 * whose start date is tomorrow and that has no downloaded local copy, showing one notification per
 * download started. Data flows from the queue through a repository check, a fetch of the book by
 * id and its mapping to the domain model, then into the download manager. A failed queue result is
 * dropped without logging, and any exception thrown ends the run and is logged.
 */
@file:OptIn(kotlin.time.ExperimentalTime::class)

package com.draroren.librarian.domain.queue

import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.domain.download.DownloadManager
import com.draroren.librarian.domain.mapper.toDomainModel
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.service.NotificationService
import com.draroren.librarian.util.PlatformTime
import io.github.aakira.napier.Napier
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

class QueueManager(
    private val bookApi: BookApi,
    private val downloadManager: DownloadManager,
    private val bookRepository: BookRepository,
    private val notificationService: NotificationService
) {
    fun checkQueueAndAutoDownload() {
        // A new scope is built on each call, so the function returns at once and the work is not
        // tied to the caller's lifetime.
        val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
        scope.launch {
            try {
                val queueResult = bookApi.getQueue()
                queueResult.onSuccess { queueItems ->
                    val nowEpochMillis = PlatformTime.currentTimeMillis()
                    val today = Instant.fromEpochMilliseconds(nowEpochMillis)
                        .toLocalDateTime(TimeZone.currentSystemDefault()).date
                    // Adding one to the epoch-day count rolls over month and year ends, e.g. day
                    // 19000 becomes 19001.
                    val tomorrow = LocalDate.fromEpochDays(today.toEpochDays() + 1)

                    for (item in queueItems) {
                        val startDateStr = item.startDate ?: continue
                        // Items with no start date, or one that LocalDate.parse rejects, are
                        // skipped.
                        val startDate = runCatching { LocalDate.parse(startDateStr) }.getOrNull() ?: continue
                        if (startDate == tomorrow) {
                            val bookId = item.bookId
                            val localBook = bookRepository.getBook(bookId).getOrNull()
                            
                            // A failed repository lookup also yields null, so the book is
                            // downloaded in that case too.
                            if (localBook == null || !localBook.isDownloaded) {
                                val bookDto = bookApi.getBookById(bookId)
                                val book = bookDto.toDomainModel()
                                
                                downloadManager.startDownload(book)
                                
                                notificationService.showNotification(
                                    title = "Downloading '${book.title}'",
                                    message = "Your scheduled book for tomorrow is downloading now."
                                )
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // One failing item stops every item after it.
                Napier.e("QueueManager: Failed to check queue: ${e.message}", e)
            }
        }
    }
}
