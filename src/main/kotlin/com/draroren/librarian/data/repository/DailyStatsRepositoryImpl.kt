/*
 * Reads and writes per-book daily listening totals through the generated database queries and maps
 * each row into a domain model. It also keeps two timestamp markers in the preferences table as
 * decimal strings. Every method switches to Dispatchers.Default before touching the database. The
 * watermark can be read any number of times, but the late-event marker is read and deleted
 * together, so a stored value is returned only once.
 */
package com.draroren.librarian.data.repository

import com.draroren.librarian.db.LibrarianDatabase
import com.draroren.librarian.domain.model.BookDailyListening
import com.draroren.librarian.domain.model.DailyListening
import com.draroren.librarian.domain.repository.DailyStatsRepository
import com.draroren.librarian.domain.repository.DailyStatsUpsert
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Preferences key under which setWatermarkMs stores the watermark and getWatermarkMs reads it
 * back.
 */
private const val WATERMARK_KEY = "daily_stats_watermark_v3_ms"

/**
 * This key is public so code elsewhere can write the marker, and takeEarliestLateEventMs consumes
 * it.
 */
const val LATE_EVENT_FROM_KEY = "daily_stats_late_event_from_ms"

class DailyStatsRepositoryImpl(
    private val database: LibrarianDatabase,
) : DailyStatsRepository {
    private val queries = database.dailyListeningStatsQueries
    private val prefsQueries = database.preferencesQueries

    override suspend fun getGlobalDailyStats(): List<DailyListening> = withContext(Dispatchers.Default) {
        // A null total becomes 0 ms and a null count becomes 0 sessions, and the book set is
        // always left empty.
        queries.selectGlobalDailyStats().executeAsList().map { row ->
            DailyListening(row.date, row.total_ms ?: 0L, row.session_count?.toInt() ?: 0, emptySet())
        }
    }

    override suspend fun getAllBookDailyStats(): List<BookDailyListening> = withContext(Dispatchers.Default) {
        queries.selectAllBookDailyStats().executeAsList().map { row ->
            BookDailyListening(
                bookId = row.book_id.toInt(),
                date = row.date,
                totalTimeMs = row.total_ms,
                sessionCount = row.session_count.toInt(),
            )
        }
    }

    override suspend fun getDailyStatsForBook(bookId: Int): List<BookDailyListening> = withContext(Dispatchers.Default) {
        queries.selectDailyStatsForBook(bookId.toLong()).executeAsList().map { row ->
            BookDailyListening(bookId, row.date, row.total_ms, row.session_count.toInt())
        }
    }

    override suspend fun getAllTimeTotalMs(): Long = withContext(Dispatchers.Default) {
        // executeAsOne expects exactly one result row and throws if the query returns none or
        // several.
        queries.selectDailyStatsTotal().executeAsOne()
    }

    override suspend fun upsertDailyStats(bookId: Int, date: String, totalMs: Long, sessionCount: Int) {
        withContext(Dispatchers.Default) {
            queries.upsertDailyStats(bookId.toLong(), date, totalMs, sessionCount.toLong())
        }
    }

    override suspend fun upsertDailyStatsBatch(rows: List<DailyStatsUpsert>) {
        withContext(Dispatchers.Default) {
            // The transaction makes the batch all-or-nothing, so a failing row leaves none of the
            // rows written.
            database.transaction {
                for (row in rows) {
                    queries.upsertDailyStats(
                        row.bookId.toLong(),
                        row.date,
                        row.totalMs,
                        row.sessionCount.toLong(),
                    )
                }
            }
        }
    }

    override suspend fun getWatermarkMs(): Long? = withContext(Dispatchers.Default) {
        // A stored value that does not parse as a Long, such as "12a", yields null, exactly as a
        // missing key does.
        prefsQueries.selectByKey(WATERMARK_KEY).executeAsOneOrNull()?.value_?.toLongOrNull()
    }

    override suspend fun setWatermarkMs(timestampMs: Long) {
        withContext(Dispatchers.Default) {
            prefsQueries.insertOrReplace(WATERMARK_KEY, timestampMs.toString())
        }
    }

    override suspend fun takeEarliestLateEventMs(): Long? {
        return withContext(Dispatchers.Default) {
            // Read and clear the marker in one transaction.
            prefsQueries.transactionWithResult {
                val earliest = prefsQueries.selectByKey(LATE_EVENT_FROM_KEY).executeAsOneOrNull()
                    ?.value_?.toLongOrNull()
                // The delete runs even when the value was unparsable, so a bad marker is discarded
                // and null is returned.
                prefsQueries.deleteByKey(LATE_EVENT_FROM_KEY)
                earliest
            }
        }
    }
}
