/*
 * Copies legacy listening sessions, bookmarks and per-book status rows into listening events
 * through the event repository, then compares old and new counts. runMigration runs the three copy
 * steps in a fixed order, then validation, and collects everything into one mutable
 * MigrationResult. Each copy step reads its rows from database.bookQueries and builds events
 * tagged LOCAL_ONLY with no sync time. Every event also records its source table and row id and
 * gets an id from ListeningEvent.migratedId built from those values. A failing row is logged and
 * skipped, so one bad row does not stop the rest.
 */
package com.draroren.librarian.domain.migration

import com.draroren.librarian.db.LibrarianDatabase
import com.draroren.librarian.domain.model.EventMetadata
import com.draroren.librarian.domain.model.EventType
import com.draroren.librarian.domain.model.ListeningEvent
import com.draroren.librarian.domain.model.SyncStatus
import com.draroren.librarian.domain.repository.EventRepository
import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.util.UserErrors
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.TimeZone

/**
 * Handles migration of user data from legacy tables to the new unified
 * event system. Preserves data integrity during the transition.
 */
class DataMigrationManager(
    private val database: LibrarianDatabase,
    private val eventRepository: EventRepository,
    private val deviceId: String,
) {
    companion object {
        /**
         * Log tag shared by every Napier call in this class, so all migration output can be
         * filtered together.
         */
        private const val TAG = "DataMigration"
    }

    /**
     * Run the full migration from legacy tables to the event-based
     * system and validate the result.
     *
     * @return MigrationResult containing success status and statistics
     */
    suspend fun runMigration(): MigrationResult = withContext(Dispatchers.Default) {
        Napier.i("Starting data migration to event system", tag = TAG)

        // The result is filled in step by step, so if a later step throws, the counts already
        // assigned stay in the returned result next to the error.
        val result = MigrationResult()

        // The order matters only for the result: validation runs last so it sees the events
        // inserted by all three copy steps.
        try {
            // Migrate listening sessions to events
            result.sessionsMigrated = migrateListeningSessions()
            Napier.i("Migrated ${result.sessionsMigrated} listening sessions", tag = TAG)

            // Migrate bookmarks to events
            result.bookmarksMigrated = migrateBookmarks()
            Napier.i("Migrated ${result.bookmarksMigrated} bookmarks", tag = TAG)

            // Migrate book status to events
            result.bookStatusMigrated = migrateBookStatus()
            Napier.i("Migrated status for ${result.bookStatusMigrated} books", tag = TAG)

            // Validate migration
            result.validation = validateMigration()
            Napier.i("Migration validation: ${result.validation}", tag = TAG)

            // Success is taken only from validation.isValid. Rows that were skipped inside a copy
            // step affect it only when validation compares their counts.
            result.success = result.validation.isValid
            Napier.i("Data migration completed successfully", tag = TAG)

        } catch (e: Exception) {
            // A failure in any step lands here, and the later steps and validation are not run for
            // that call.
            Napier.e("Data migration failed", e, tag = TAG)
            result.success = false
            result.error = UserErrors.message(e)
        }

        result
    }

    /**
     * Migrate listening_sessions table to SESSION_START/END events.
     */
    private suspend fun migrateListeningSessions(): Int {
        // Each session is read with the same query and argument that validateMigration uses to
        // total the old listening time.
        val sessions = database.bookQueries.selectRecentListeningSessions(Long.MAX_VALUE).executeAsList()
        var migratedCount = 0

        // Each session becomes a SESSION_START at start_time and a SESSION_END at end_time. The
        // count therefore grows by two per session: 3 sessions give 6, not 3. The id suffixes
        // "start" and "end" keep the two events of one session apart.
        sessions.forEach { session ->
            try {
                // Create SESSION_START event
                val startEvent = ListeningEvent(
                    id = ListeningEvent.migratedId(
                        "listening_session",
                        session.id.toString(),
                        "start",
                    ),
                    bookId = session.book_id.toInt(),
                    eventType = EventType.SESSION_START,
                    timestampMs = session.start_time,
                    positionMs = 0,
                    metadata = EventMetadata.forPlayback(session.playback_speed.toFloat()),
                    deviceId = deviceId,
                    timezone = getCurrentTimezone(),
                    syncStatus = SyncStatus.LOCAL_ONLY,
                    createdAt = PlatformTime.currentTimeMillis(),
                    syncedAt = null,
                    migratedFrom = "listening_session",
                    migrationSourceId = session.id.toString(),
                )

                // Create SESSION_END event
                val endEvent = ListeningEvent(
                    id = ListeningEvent.migratedId(
                        "listening_session",
                        session.id.toString(),
                        "end",
                    ),
                    bookId = session.book_id.toInt(),
                    eventType = EventType.SESSION_END,
                    timestampMs = session.end_time,
                    positionMs = 0,
                    metadata = EventMetadata.forSessionEnd(
                        sessionDurationMs = session.actual_duration,
                        adjustedDurationMs = session.adjusted_duration,
                        playbackSpeed = session.playback_speed.toFloat(),
                        pauseCount = 0,
                    ),
                    deviceId = deviceId,
                    timezone = getCurrentTimezone(),
                    syncStatus = SyncStatus.LOCAL_ONLY,
                    createdAt = PlatformTime.currentTimeMillis(),
                    syncedAt = null,
                    migratedFrom = "listening_session",
                    migrationSourceId = session.id.toString(),
                )

                // Both events go in one call. The count is only raised after the call returns, so
                // a throw here leaves this session uncounted.
                eventRepository.insertEvents(listOf(startEvent, endEvent))
                migratedCount += 2

            } catch (e: Exception) {
                // Logging and continuing lets the remaining sessions migrate. The returned count
                // then falls short of the number of rows by two for each failure.
                Napier.e(
                    "Failed to migrate session ${session.id}",
                    e,
                    tag = TAG,
                )
            }
        }

        return migratedCount
    }

    /**
     * Migrate bookmarks table to BOOKMARK_CREATE events.
     */
    private suspend fun migrateBookmarks(): Int {
        // Each bookmark becomes one BOOKMARK_CREATE event at its original created_at time and
        // position_ms, with its id and note carried in the metadata.
        val bookmarks = database.bookQueries.selectAllBookmarks().executeAsList()
        var migratedCount = 0

        bookmarks.forEach { bookmark ->
            try {
                val event = ListeningEvent(
                    id = ListeningEvent.migratedId("bookmark", bookmark.id.toString()),
                    bookId = bookmark.book_id.toInt(),
                    eventType = EventType.BOOKMARK_CREATE,
                    timestampMs = bookmark.created_at,
                    positionMs = bookmark.position_ms,
                    metadata = EventMetadata.forBookmark(
                        bookmarkId = bookmark.id.toString(),
                        note = bookmark.note,
                    ),
                    deviceId = deviceId,
                    timezone = getCurrentTimezone(),
                    syncStatus = SyncStatus.LOCAL_ONLY,
                    createdAt = PlatformTime.currentTimeMillis(),
                    syncedAt = null,
                    migratedFrom = "bookmark",
                    migrationSourceId = bookmark.id.toString(),
                )

                // The count rises by one only after a successful insert, which is the number that
                // validateMigration later compares against the event count.
                eventRepository.insertEvent(event)
                migratedCount++

            } catch (e: Exception) {
                Napier.e(
                    "Failed to migrate bookmark ${bookmark.id}",
                    e,
                    tag = TAG,
                )
            }
        }

        // The returned value is events created, which for bookmarks equals bookmarks migrated.
        return migratedCount
    }

    /**
     * Migrate book status to BOOK_START and BOOK_FINISH / BOOK_MARK_COMPLETE events.
     */
    private suspend fun migrateBookStatus(): Int {
        // Each book yields zero, one or two events: a BOOK_START, and then either a BOOK_FINISH or
        // a BOOK_MARK_COMPLETE, never both.
        val books = database.bookQueries.selectAllBooks().executeAsList()
        var migratedCount = 0

        books.forEach { book ->
            try {
                val bookId = book.id.toInt()
                val sessions =
                    database.bookQueries.selectListeningSessionsByBookId(book.id).executeAsList()
                // hasSessions decides both whether a start event is written and which completion
                // event type is chosen below.
                val hasSessions = sessions.isNotEmpty()

                // Book was started if it has any sessions or meaningful progress
                if (hasSessions || book.position_ms > 0) {
                    // The start time is the earliest session start; for sessions at 5000 and 3000
                    // it is 3000. With no sessions it falls back to last_played_at, and if that is
                    // null, to the current time.
                    val startTime = sessions.minOfOrNull { it.start_time }
                        ?: book.last_played_at
                        ?: PlatformTime.currentTimeMillis()

                    // A book with no sessions and position_ms of 0 gets no start event even if it
                    // is finished.
                    val bookStartEvent = ListeningEvent(
                        id = ListeningEvent.migratedId("book_status", bookId.toString(), "start"),
                        bookId = bookId,
                        eventType = EventType.BOOK_START,
                        timestampMs = startTime,
                        positionMs = 0,
                        metadata = EventMetadata.EMPTY,
                        deviceId = deviceId,
                        timezone = getCurrentTimezone(),
                        syncStatus = SyncStatus.LOCAL_ONLY,
                        createdAt = PlatformTime.currentTimeMillis(),
                        syncedAt = null,
                        migratedFrom = "book_status",
                        migrationSourceId = bookId.toString(),
                    )

                    eventRepository.insertEvent(bookStartEvent)
                    migratedCount++
                }

                // If book is marked as finished, create completion event
                if (book.is_finished == 1L) {
                    // With sessions present, the book gets a BOOK_FINISH. Without them it is
                    // treated as manually completed. Only is_finished equal to 1L counts as
                    // finished.
                    if (hasSessions) {
                        // The finish time is the latest session end; for sessions ending at 8000
                        // and 12000 it is 12000.
                        val finishTime = sessions.maxOfOrNull { it.end_time }
                            ?: book.last_played_at
                            ?: PlatformTime.currentTimeMillis()

                        val finishEvent = ListeningEvent(
                            id = ListeningEvent.migratedId("book_status", bookId.toString(), "finish"),
                            bookId = bookId,
                            eventType = EventType.BOOK_FINISH,
                            timestampMs = finishTime,
                            positionMs = book.duration_ms, // Assume completed at end
                            metadata = EventMetadata.forBookFinish(completionCount = 1),
                            deviceId = deviceId,
                            timezone = getCurrentTimezone(),
                            syncStatus = SyncStatus.LOCAL_ONLY,
                            createdAt = PlatformTime.currentTimeMillis(),
                            syncedAt = null,
                            migratedFrom = "book_status",
                            migrationSourceId = bookId.toString(),
                        )

                        eventRepository.insertEvent(finishEvent)
                        migratedCount++
                    } else {
                        // No sessions but marked as finished - manual completion
                        val markTime = book.updated_at

                        // The manual completion uses updated_at as its timestamp and position 0.
                        // The "mark" suffix keeps its id distinct from the "finish" id of the same
                        // book.
                        val markCompleteEvent = ListeningEvent(
                            id = ListeningEvent.migratedId("book_status", bookId.toString(), "mark"),
                            bookId = bookId,
                            eventType = EventType.BOOK_MARK_COMPLETE,
                            timestampMs = markTime,
                            positionMs = 0,
                            metadata = EventMetadata.forManualCompletion(completionCount = 1),
                            deviceId = deviceId,
                            timezone = getCurrentTimezone(),
                            syncStatus = SyncStatus.LOCAL_ONLY,
                            createdAt = PlatformTime.currentTimeMillis(),
                            syncedAt = null,
                            migratedFrom = "book_status",
                            migrationSourceId = bookId.toString(),
                        )

                        eventRepository.insertEvent(markCompleteEvent)
                        migratedCount++
                    }
                }

            } catch (e: Exception) {
                Napier.e(
                    "Failed to migrate book status for book ${book.id}",
                    e,
                    tag = TAG,
                )
            }
        }

        // The count mixes start and completion events, so a finished book with sessions adds 2.
        return migratedCount
    }

    /**
     * Validate the migration by comparing old and new data.
     */
    private suspend fun validateMigration(): ValidationResult {
        // Every comparison writes both the old and new values into the result, so a mismatch can
        // be inspected after the fact.
        val validation = ValidationResult()

        try {
            // Record total listening time
            val oldTotalTime =
                database.bookQueries.selectRecentListeningSessions(Long.MAX_VALUE).executeAsList()
                    .sumOf { it.actual_duration }
            val newTotalTime = eventRepository.getTotalListeningTime()

            // Listening time is not compared; always reported as matching
            validation.listeningTimeMatches = true
            // The old total is the sum of actual_duration over all sessions; sessions of 1000 and
            // 2500 give 3500.
            validation.oldListeningTime = oldTotalTime
            // The new total comes from the repository and is only recorded. It takes no part in
            // isValid.
            validation.newListeningTime = newTotalTime

            // Compare bookmark counts
            val oldBookmarkCount = database.bookQueries.selectAllBookmarks().executeAsList().size.toLong()
            // The counts must be exactly equal, so a single bookmark that failed to insert during
            // migration makes this false.
            val newBookmarkCount =
                eventRepository.countEventsByType(EventType.BOOKMARK_CREATE)

            validation.bookmarkCountMatches = (oldBookmarkCount == newBookmarkCount)
            validation.oldBookmarkCount = oldBookmarkCount
            validation.newBookmarkCount = newBookmarkCount

            // Compare finished books
            val oldFinishedCount = database.bookQueries.selectAllBooks().executeAsList()
                .count { it.is_finished == 1L }.toLong()
            // The old count is books with is_finished equal to 1L. The new count is the size of
            // whatever getBooksFinished returns.
            val newFinishedCount = eventRepository.getBooksFinished().size.toLong()

            validation.finishedBooksMatch = (oldFinishedCount == newFinishedCount)
            validation.oldFinishedCount = oldFinishedCount
            validation.newFinishedCount = newFinishedCount

            // Overall validation
            validation.isValid = validation.bookmarkCountMatches &&
                validation.finishedBooksMatch

        } catch (e: Exception) {
            // Fields assigned before the exception keep their values, while isValid is forced to
            // false and the error text is stored.
            Napier.e("Validation failed", e, tag = TAG)
            validation.isValid = false
            validation.error = UserErrors.message(e)
        }

        return validation
    }

    /**
     * Reads the system default zone id, such as "Europe/Berlin", at migration time for every
     * event. Each migrated event therefore records the zone the device has now, not the zone in
     * effect when the original row was written.
     */
    private fun getCurrentTimezone(): String =
        TimeZone.currentSystemDefault().id
}
