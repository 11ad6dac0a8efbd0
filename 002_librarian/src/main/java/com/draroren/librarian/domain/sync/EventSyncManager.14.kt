package com.draroren.librarian.domain.sync

import com.draroren.librarian.domain.model.EventType
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.repository.EventRepository
import com.draroren.librarian.domain.repository.SyncStatusProvider
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException

class EventSyncManager(
    private val eventRepository: EventRepository,
    private val bookRepository: BookRepository,
) : SyncStatusProvider {

    companion object {
        /**
         * Event types that indicate reading progress.
         */
        private val PROGRESS_UPDATE_TYPES = setOf(
            EventType.SCRUB,
            EventType.PAUSE,
            EventType.COMPLETE,
            EventType.SLEEP_PAUSE,
        )
    }

    /**
     * Reconcile local book progress from stored progress events for books that show no progress.
     * Matches books by apiId, then by id, then by contentPath basename, then by title+author
     * as last resort.
     */
    private suspend fun reconcileProgressFromEvents() {
        try {
            val localBooks = bookRepository.getLocalBooks().getOrNull() ?: return
            // Only books at 0ms and unfinished are candidates, so existing progress is never
            // overwritten.
            val booksWithoutProgress = localBooks.filter { it.positionMs == 0L && !it.isFinished }
            if (booksWithoutProgress.isEmpty()) return

            // A failing query for one type counts as no events, so the other types are still used.
            val allPendingEvents = PROGRESS_UPDATE_TYPES.flatMap { type ->
                runCatching { eventRepository.getEventsByType(type) }.getOrDefault(emptyList())
            }
            if (allPendingEvents.isEmpty()) return

            // Find the max position per book across all progress-related events,
            // preserving the best identification hints seen in any event for each book.
            data class BookHint(
                val positionMs: Long,
                val chapterIndex: Int?,
                val bookPath: String?,
                val fallbackTitle: String?,
                val fallbackAuthor: String?,
            )
            val maxPositionByBook = mutableMapOf<Int, BookHint>()
            for (event in allPendingEvents) {
                /**
                 * Zero or negative positions are skipped, so a book with only such events gets no
                 * hint and is left untouched.
                 */
                if (event.positionMs <= 0) continue
                val existing = maxPositionByBook[event.bookId]
                /**
                 * A higher position takes this event's chapterIndex, but path, title and author
                 * keep the earliest non-null value. Events at 5000ms (no path) then 9000ms (path
                 * "a/b") give 9000ms with path "a/b".
                 */
                if (existing == null || event.positionMs > existing.positionMs) {
                    maxPositionByBook[event.bookId] = BookHint(
                        positionMs = event.positionMs,
                        chapterIndex = event.metadata.chapterIndex,
                        bookPath = existing?.bookPath ?: event.metadata.bookPath,
                        fallbackTitle = existing?.fallbackTitle ?: event.metadata.fallbackTitle,
                        fallbackAuthor = existing?.fallbackAuthor ?: event.metadata.fallbackAuthor,
                    )
                } else {
                    // Fill in missing hints from this event even if its position isn't greater
                    if (existing.bookPath == null || existing.fallbackTitle == null) {
                        // Only runs when bookPath or fallbackTitle is still null; a missing author
                        // alone does not trigger a refill.
                        maxPositionByBook[event.bookId] = existing.copy(
                            bookPath = existing.bookPath ?: event.metadata.bookPath,
                            fallbackTitle = existing.fallbackTitle ?: event.metadata.fallbackTitle,
                            fallbackAuthor = existing.fallbackAuthor ?: event.metadata.fallbackAuthor,
                        )
                    }
                }
            }

            var reconciled = 0
            // The key is the event's bookId, tried first as apiId and then as local id.
            for ((apiBookId, hint) in maxPositionByBook) {
                // Extract basename from path
                val hintBasename = hint.bookPath?.trimEnd('/')?.substringAfterLast('/')

                val matchedBook =
                    booksWithoutProgress.find { it.apiId == apiBookId }
                        ?: booksWithoutProgress.find { it.id == apiBookId }
                        ?: (
                            hintBasename
                                ?.let { basename ->
                                    booksWithoutProgress.find {
                                        // Only the last path segment is compared: "/x/Book/" and
                                        // "y/Book" both give "Book".
                                        it.contentPath?.trimEnd('/')?.substringAfterLast('/') == basename
                                    }
                                }
                                ?: hint.fallbackTitle?.let { title ->
                                    booksWithoutProgress.find {
                                        // Title is compared ignoring case; a null author hint
                                        // matches any author.
                                        it.title.equals(title, ignoreCase = true) &&
                                            (
                                                hint.fallbackAuthor == null ||
                                                    it.author.equals(hint.fallbackAuthor, ignoreCase = true)
                                            )
                                    }
                                }
                        )

                if (matchedBook != null) {
                    // isFinished is always false, even when the maximum came from a COMPLETE
                    // event.
                    bookRepository.updateProgress(
                        bookId = matchedBook.id,
                        positionMs = hint.positionMs,
                        chapter = hint.chapterIndex,
                        isFinished = false,
                    )
                    Napier.i(
                        "Reconciled progress for '${matchedBook.title}': 0ms → ${hint.positionMs}ms",
                        tag = "EventSyncManager",
                    )
                    reconciled++
                }
            }

            if (reconciled > 0) {
                Napier.i(
                    "Reconciled progress for $reconciled book(s) from local events",
                    tag = "EventSyncManager",
                )
            }
        } catch (e: CancellationException) {
            // Cancellation must propagate to the coroutine, so it is rethrown before the generic
            // catch below can log and swallow it.
            throw e
        } catch (e: Exception) {
            Napier.w("Failed to reconcile progress from events", e, "EventSyncManager")
        }
    }

}
