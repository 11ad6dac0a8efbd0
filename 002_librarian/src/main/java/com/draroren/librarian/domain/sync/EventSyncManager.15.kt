package com.draroren.librarian.domain.sync

import com.draroren.librarian.data.remote.dto.ListeningEventDto
import com.draroren.librarian.domain.model.EventType
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.repository.EventRepository
import com.draroren.librarian.domain.repository.SyncStatusProvider
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException

// This part of the EventSyncManager class covers ingesting remote
// listening events: storing the new ones, applying their side effects, and
// syncing the progress they carry to the local book store.
// Members used here but declared elsewhere in the class:
// private fun emitRemotePosition(dto: ListeningEventDto)
// private fun emitRemoteBookmark(dto: ListeningEventDto)
// private suspend fun applyRemoteDefaultSettings(metadata: EventMetadata)
// private fun ListeningEventDto.toDomain(): ListeningEvent
// POSITION_CARRYING_TYPES, PROGRESS_UPDATE_TYPES
class EventSyncManager(
    private val eventRepository: EventRepository,
    private val bookRepository: BookRepository,
) : SyncStatusProvider {

    /**
     * Ingest remote events from a server delta response.
     * Returns the number of NEW events inserted.
     *
     * After ingesting, processes side effects based on event type:
     * - position-carrying events → emitted as remote positions.
     * - progress update events → tracked and synced to the local book.
     * - BOOKMARK_CREATE / BOOKMARK_DELETE → emitted as remote bookmarks.
     * - DEFAULT_SETTINGS_CHANGED → remote default settings are applied.
     */
    private suspend fun ingestRemoteEvents(remoteDtos: List<ListeningEventDto>): Int {
        /** Best known position for one remote book. */
        data class BookProgress(
            val apiBookId: Int,
            val positionMs: Long,
            val chapterIndex: Int?,
            val bookPath: String?,
            val fallbackTitle: String?,
            val fallbackAuthor: String?,
            val timestampMs: Long,
        )

        // An empty delta returns 0 without touching either repository.
        if (remoteDtos.isEmpty()) return 0

        // Track the max position seen per book so we only call updateProgressFromRemote
        // once per book instead of overwriting progress for every event.
        val maxPositionByBook = mutableMapOf<String, BookProgress>()

        // Dedup remote events at the exact eventId level.
        val candidateIds = remoteDtos.map { it.id }
        val existingIds: Set<String> = eventRepository.existingEventIds(candidateIds)
        // Events already stored are dropped, so a repeated delta does not repeat positions,
        // bookmarks or settings.
        val newDtos = remoteDtos.filter { it.id !in existingIds }

        // Insert all new events in one batch; fall back to per-event
        // insertion if the batch fails.
        val insertedDtos = if (newDtos.isEmpty()) {
            emptyList()
        } else {
            try {
                eventRepository.insertEvents(newDtos.map { it.toDomain() })
                newDtos
            } catch (e: CancellationException) {
                // Cancellation is rethrown before the generic catch, so a cancelled sync is not
                // logged as an insert failure and then continued.
                throw e
            } catch (e: Exception) {
                Napier.w("Batch insert of ${newDtos.size} remote events failed, falling back to per-event", e, tag = "EventSyncManager")
                // The fallback keeps only events whose own insert succeeded. Side effects and the
                // returned count then cover stored events only.
                newDtos.filter { dto ->
                    try {
                        eventRepository.insertEvent(dto.toDomain())
                        true
                    } catch (ex: CancellationException) {
                        throw ex
                    } catch (ex: Exception) {
                        Napier.w("Failed to ingest remote event ${dto.id}", ex, tag = "EventSyncManager")
                        false
                    }
                }
            }
        }

        // The count covers inserted events, including those whose side effects later fail.
        var ingested = insertedDtos.size

        // Process side effects on events we actually ingested.
        for (dto in insertedDtos) {
            // Each event's side effects are isolated. One failure is logged and the rest still
            // run, but map tracking for that event may be partial.
            try {
                // Notify playback engine for events that carry a position.
                if (dto.eventType in POSITION_CARRYING_TYPES) {
                    emitRemotePosition(dto)
                }

                // Track max position for progress update events.
                if (dto.eventType in PROGRESS_UPDATE_TYPES && dto.positionMs > 0) {
                    val bookKey = remoteBookKey(dto)
                    val existing = maxPositionByBook[bookKey]
                    // Keeps the event with the highest position per book. On a tie the first one
                    // seen stays. The new entry takes chapter and timestamp from the winning event
                    // but keeps any path, title or author already found.
                    if (existing == null || dto.positionMs > existing.positionMs) {
                        maxPositionByBook[bookKey] = BookProgress(
                            apiBookId = dto.bookId,
                            positionMs = dto.positionMs,
                            chapterIndex = dto.metadata.chapterIndex,
                            bookPath = existing?.bookPath ?: dto.bookPath
                                ?: dto.metadata.bookPath,
                            fallbackTitle = existing?.fallbackTitle
                                ?: dto.metadata.fallbackTitle,
                            fallbackAuthor = existing?.fallbackAuthor
                                ?: dto.metadata.fallbackAuthor,
                            timestampMs = dto.timestampMs,
                        )
                    } else if (existing.bookPath == null || existing.fallbackTitle == null) {
                        // A lower-position event can still fill in a missing path, title or
                        // author. Position, chapter and timestamp stay those of the max event.
                        maxPositionByBook[bookKey] = existing.copy(
                            bookPath = existing.bookPath
                                ?: dto.bookPath
                                ?: dto.metadata.bookPath,
                            fallbackTitle = existing.fallbackTitle
                                ?: dto.metadata.fallbackTitle,
                            fallbackAuthor = existing.fallbackAuthor
                                ?: dto.metadata.fallbackAuthor,
                        )
                    }
                }

                // Handle bookmark create/delete.
                if (dto.eventType == EventType.BOOKMARK_CREATE ||
                    dto.eventType == EventType.BOOKMARK_DELETE
                ) {
                    emitRemoteBookmark(dto)
                }

                // Handle DEFAULT_SETTINGS_CHANGED by applying the remote defaults.
                if (dto.eventType == EventType.DEFAULT_SETTINGS_CHANGED) {
                    applyRemoteDefaultSettings(dto.metadata)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Napier.w("Failed to process side effects for remote event ${dto.id}", e, tag = "EventSyncManager")
            }
        }

        // Update local book positions from accumulated remote progress.
        //
        // The event's bookId field carries the server's book ID, so localBooks
        // are searched by apiId first.
        //
        // Strategy (in order):
        //   1. localBook.apiId == apiBookId  (standard path)
        //   2. localBook.id == apiBookId     (local books where both point to same)
        //   3. localBook.contentPath basename == event.bookPath basename
        //   4. fallback title + author match
        //   5. No match → skip (don't break other books)
        val localBooks = bookRepository.getLocalBooks().getOrNull()
        // If getLocalBooks fails, localBooks is null. Every lookup then finds nothing and each
        // book is skipped with a debug log.
        for (progress in maxPositionByBook.values) {
            val apiBookId = progress.apiBookId
            try {
                val bookPath = progress.bookPath
                // Trailing slashes are trimmed before taking the last segment, so "/books/Foo/"
                // and "/books/Foo" both give "Foo". A null path skips the basename step.
                val eventBasename = bookPath?.trimEnd('/')?.substringAfterLast('/')

                // 1-2. Match by API id, including local books where both
                // ids point at the same server book.
                var localBook = localBooks?.firstOrNull {
                    // An apiBookId of 0 never matches by id, so books without a server id fall
                    // through to the path and title steps.
                    apiBookId != 0 && it.apiId == apiBookId
                }
                if (localBook == null) {
                    localBook = localBooks?.firstOrNull {
                        apiBookId != 0 && it.id == apiBookId
                    }
                }
                // 3. Match by content path basename.
                if (localBook == null && eventBasename != null) {
                    localBook = localBooks?.firstOrNull {
                        // The first local book with the same basename wins. Books with a null
                        // contentPath never match here.
                        it.contentPath?.trimEnd('/')?.substringAfterLast('/') == eventBasename
                    }
                }
                // 4. Fallback title + author case-insensitive match.
                if (localBook == null && progress.fallbackTitle != null) {
                    localBook = localBooks?.firstOrNull {
                        // With no fallback author, a title match alone is enough.
                        it.title.equals(progress.fallbackTitle, ignoreCase = true) &&
                            (progress.fallbackAuthor == null ||
                                it.author.equals(progress.fallbackAuthor, ignoreCase = true))
                    }
                }
                // 5. No match → skip. Do not apply this event to another book.
                if (localBook == null) {
                    Napier.d("No local book found for server book ID $apiBookId — skipping progress update", tag = "EventSyncManager")
                    // An unmatched book is skipped, not forced onto another book, and the loop
                    // moves on to the next one.
                    continue
                }
                // Progress only moves forward. A local position of 120000 ms with a remote max of
                // 90000 ms is left alone, so an older device never rewinds a book.
                if (progress.positionMs > localBook.positionMs) {
                    // The larger of the event time and the local lastPlayedAt is passed on, so
                    // this update never moves the timestamp back. Event 1000 and local 5000 give
                    // 5000.
                    val remoteProgressTimestamp = maxOf(
                        progress.timestampMs,
                        localBook.lastPlayedAt ?: 0L,
                    )
                    bookRepository.updateProgressFromRemote(
                        bookId = localBook.id,
                        positionMs = progress.positionMs,
                        chapterIndex = progress.chapterIndex,
                        updateLastPlayedAt = false,
                        lastPlayedAtTimestamp = remoteProgressTimestamp,
                    )
                    Napier.d(
                        "Synced progress for book '${localBook.title}' " +
                            "(local=${localBook.id}, api=$apiBookId): " +
                            "${localBook.positionMs}ms → ${progress.positionMs}ms",
                        tag = "EventSyncManager",
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Napier.w("Failed to update progress for server book $apiBookId from remote event", e, tag = "EventSyncManager")
            }
        }

        return ingested
    }
}
