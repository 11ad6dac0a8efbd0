/*
 * Recomputes a listening goal's progress and the elapsed share of its current period from local
 * listening sessions, and returns an updated copy of the goal. calculateGoalProgress reads the
 * device clock and system time zone, gets an inclusive millisecond window from getPeriodBounds,
 * keeps the sessions that overlap that window, and sums them per metric using the private matchers
 * against the local book list. Book-completion and playlist metrics return early with only
 * elapsedPercent changed. The object holds no state, so every call reads the current time again.
 */
package com.draroren.librarian.ui.screens.goals

import com.draroren.librarian.data.remote.dto.ListeningGoalDto
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.ListeningSession
import com.draroren.librarian.domain.settings.WeekStartPreference
import com.draroren.librarian.util.PlatformTime
import kotlin.time.Instant
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.minus
import kotlinx.datetime.number
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

/**
 * Computes goal progress and the elapsed share of the goal period from
 * listening sessions.
 *
 * Book, author and series matching prefer IDs (id, apiId, authorId, seriesId)
 * where available and fall back to case-insensitive name matching.
 */
object GoalProgressCalculator {

    fun calculateGoalProgress(
        goal: ListeningGoalDto,
        sessions: List<ListeningSession>,
        localBooks: List<Book> = emptyList(),
        weekStartPreference: WeekStartPreference = WeekStartPreference.SUNDAY
    ): ListeningGoalDto {
        val tz = TimeZone.currentSystemDefault()
        val nowMs = PlatformTime.currentTimeMillis()
        val nowInstant = Instant.fromEpochMilliseconds(nowMs)
        // The period is worked out in the device's default zone, so the goal window follows local
        // midnights rather than UTC.
        val currentDate = nowInstant.toLocalDateTime(tz).date

        // Calculate period bounds using simple calendar logic
        val (startTimeMs, endTimeMs) = getPeriodBounds(goal, currentDate, tz, weekStartPreference)

        // Calculate elapsed percentage
        val totalPeriodMs = (endTimeMs - startTimeMs).coerceAtLeast(1L)
        // Elapsed time is clamped into the period. For a Sunday-start week with now on Wednesday
        // at noon, 3.5 of 7 days have passed, giving about 50%. coerceAtLeast(1) above keeps the
        // division defined when a custom end is not after its start.
        val elapsedMs = (nowMs - startTimeMs).coerceIn(0L, totalPeriodMs)
        val elapsedPercentVal = ((elapsedMs.toFloat() / totalPeriodMs) * 100f).coerceIn(0f, 100f)

        // Book completion goals bypass session-based progress
        if (goal.metric.lowercase() == "book_completion") {
            // The progress fields from the server are returned untouched; only elapsedPercent is
            // set.
            return goal.copy(elapsedPercent = elapsedPercentVal)
        }

        // Playlist goals bypass session-based progress and are reported as fully elapsed
        if (listOf("playlist_completion", "playlist_books_finished").contains(goal.metric.lowercase())) {
            // Only elapsedPercent is overwritten, and it is forced to 100 regardless of the period
            // bounds.
            return goal.copy(
                elapsedPercent = 100f
            )
        }

        // 1. Filter sessions strictly by goal period
        val filteredSessions = sessions.filter { session ->
            session.startTime < endTimeMs && session.endTime > startTimeMs
        }

        // 2. Calculate progress minutes for the goal metric
        val rawProgressMinutes = when (goal.metric.lowercase()) {
            "total_hours" -> {
                // The filter above tests for overlap and does not clip, so a session straddling a
                // period edge adds its whole adjustedDuration. Integer division truncates, so
                // 150,000 ms becomes 2 minutes.
                filteredSessions.sumOf { it.adjustedDuration } / 60_000L
            }

            "book_hours" -> {
                filteredSessions.filter { session ->
                    matchesBook(session.bookId, goal.bookId, goal.bookTitle, goal.bookAuthor, localBooks)
                }.sumOf { it.adjustedDuration } / 60_000L
            }

            "author_hours" -> {
                filteredSessions.filter { session ->
                    matchesAuthor(session.bookId, goal.authorId, goal.authorName, localBooks)
                }.sumOf { it.adjustedDuration } / 60_000L
            }

            "series_hours" -> {
                filteredSessions.filter { session ->
                    matchesSeries(session.bookId, goal.seriesId, goal.seriesName, localBooks)
                }.sumOf { it.adjustedDuration } / 60_000L
            }

            "genre_hours" -> {
                filteredSessions.filter { session ->
                    matchesGenre(session.bookId, goal.genreId, goal.genreName, localBooks)
                }.sumOf { it.adjustedDuration } / 60_000L
            }

            "books_finished" -> {
                // Each finished book counts as 60 progress minutes
                val distinctBookSessions = filteredSessions.distinctBy { it.bookId }
                // distinctBy makes a finished book with several sessions count once, so three
                // distinct finished books give 180.
                distinctBookSessions.count { isFinished(it.bookId, localBooks) } * 60L
            }

            "fiction_hours" -> {
                filteredSessions.filter { session ->
                    isFiction(session.bookId, localBooks)
                }.sumOf { it.adjustedDuration } / 60_000L
            }

            "nonfiction_hours" -> {
                filteredSessions.filter { session ->
                    isNonFiction(session.bookId, localBooks)
                }.sumOf { it.adjustedDuration } / 60_000L
            }

            else -> {
                // Any unrecognised metric falls back to total listening time.
                filteredSessions.sumOf { it.adjustedDuration } / 60_000L
            }
        }

        // Safety clamp: preserve the server's higher value
        val progressMinutesVal = maxOf(goal.progressMinutes, rawProgressMinutes.toInt())
        // There is no upper clamp, so 90 minutes against a 60-minute target gives 150%. A zero or
        // negative target yields 0.
        val calculatedProgressPercent = if (goal.targetMinutes > 0) {
            ((progressMinutesVal.toFloat() / goal.targetMinutes) * 100f).coerceAtLeast(0f)
        } else 0f

        return goal.copy(
            progressMinutes = progressMinutesVal,
            progressPercent = calculatedProgressPercent,
            elapsedPercent = elapsedPercentVal
        )
    }

    /**
     * Returns an inclusive [start, end] pair in epoch milliseconds, where end is one millisecond
     * before the next period begins.
     */
    private fun getPeriodBounds(
        goal: ListeningGoalDto,
        today: LocalDate,
        tz: TimeZone,
        weekStartPreference: WeekStartPreference
    ): Pair<Long, Long> {
        when (goal.periodType.lowercase()) {
            "day" -> {
                val start = today.atStartOfDayIn(tz).toEpochMilliseconds()
                val end = today.plus(1, DateTimeUnit.DAY).atStartOfDayIn(tz).toEpochMilliseconds() - 1
                return start to end
            }

            "week" -> {
                val dayOfWeekNum = if (weekStartPreference == WeekStartPreference.MONDAY) {
                    // DayOfWeek ordinals run from Monday (0) to Sunday (6), so under a Monday
                    // start the ordinal is the count of days since the week began. The Sunday
                    // branch shifts the ordinals so that Sunday (6) becomes 0 and Wednesday (2)
                    // becomes 3.
                    today.dayOfWeek.ordinal
                } else {
                    (today.dayOfWeek.ordinal + 1) % 7
                }
                val startOfWeek = today.minus(dayOfWeekNum, DateTimeUnit.DAY)
                // This is the first day of the following week; subtracting 1 ms below keeps the
                // whole seventh day inside the window.
                val endOfWeek = startOfWeek.plus(7, DateTimeUnit.DAY)
                val start = startOfWeek.atStartOfDayIn(tz).toEpochMilliseconds()
                val end = endOfWeek.atStartOfDayIn(tz).toEpochMilliseconds() - 1
                return start to end
            }

            "month" -> {
                val startOfMonth = LocalDate(today.year, today.month, 1)
                // December rolls over to 1 January of the next year, because a month number of 13
                // would be invalid.
                val endOfMonth = if (today.month.number == 12) {
                    LocalDate(today.year + 1, 1, 1)
                } else {
                    LocalDate(today.year, today.month.number + 1, 1)
                }
                val start = startOfMonth.atStartOfDayIn(tz).toEpochMilliseconds()
                val end = endOfMonth.atStartOfDayIn(tz).toEpochMilliseconds() - 1
                return start to end
            }

            "year" -> {
                val startOfYear = LocalDate(today.year, 1, 1)
                val endOfYear = LocalDate(today.year + 1, 1, 1)
                val start = startOfYear.atStartOfDayIn(tz).toEpochMilliseconds()
                val end = endOfYear.atStartOfDayIn(tz).toEpochMilliseconds() - 1
                return start to end
            }

            "custom" -> {
                // A null or unparsable ISO start date falls back to the start of today.
                val start = goal.startDate?.let {
                    runCatching { LocalDate.parse(it).atStartOfDayIn(tz).toEpochMilliseconds() }.getOrNull()
                } ?: today.atStartOfDayIn(tz).toEpochMilliseconds()
                // Fall back to a one-week period when the end date is missing or invalid
                val end = goal.endDate?.let {
                    // The end date is inclusive: adding one day and subtracting 1 ms covers the
                    // whole of that date. The fallback adds 604,800,000 ms, which is seven days.
                    runCatching { LocalDate.parse(it).plus(1, DateTimeUnit.DAY).atStartOfDayIn(tz).toEpochMilliseconds() - 1 }.getOrNull()
                } ?: (start + 604800000L - 1L)
                return start to end
            }

            else -> {
                // Unknown period types are treated as a single day.
                val start = today.atStartOfDayIn(tz).toEpochMilliseconds()
                // Ends before the next local midnight, so 23- and 25-hour DST days stay exact.
                val end = today.plus(1, DateTimeUnit.DAY).atStartOfDayIn(tz).toEpochMilliseconds() - 1
                return start to end
            }
        }
    }

    private fun isFiction(bookId: Int, localBooks: List<Book>): Boolean {
        // A book missing from the local list counts as fiction. A genre must contain "fiction" but
        // neither non-fiction spelling, so "Science Fiction" matches and "Non-Fiction" does not.
        val book = localBooks.find { it.id == bookId || it.apiId == bookId } ?: return true
        return book.genres.any { genre ->
            genre.contains("fiction", ignoreCase = true) &&
                !genre.contains("non-fiction", ignoreCase = true) &&
                !genre.contains("nonfiction", ignoreCase = true)
        }
    }

    private fun isNonFiction(bookId: Int, localBooks: List<Book>): Boolean {
        // A book missing from the local list counts as non-fiction. A book with genres of both
        // kinds satisfies both this check and isFiction.
        val book = localBooks.find { it.id == bookId || it.apiId == bookId } ?: return false
        return book.genres.any { genre ->
            genre.contains("non-fiction", ignoreCase = true) ||
                genre.contains("nonfiction", ignoreCase = true)
        }
    }

    private fun matchesGenre(bookId: Int, genreId: Int?, genreName: String?, localBooks: List<Book>): Boolean {
        // Matching uses only the genre name. A missing book, a null genreName or an empty genre
        // list all count as a match.
        val book = localBooks.find { it.id == bookId || it.apiId == bookId } ?: return true
        if (genreName == null) return true
        if (book.genres.isEmpty()) return true
        return book.genres.any { it.equals(genreName, ignoreCase = true) }
    }

    private fun isFinished(bookId: Int, localBooks: List<Book>): Boolean {
        // Unknown books count as unfinished; otherwise the local book's own isFinished flag
        // decides.
        val book = localBooks.find { it.id == bookId || it.apiId == bookId } ?: return false
        return book.isFinished
    }

    private fun matchesSeries(bookId: Int, seriesId: Int?, seriesName: String?, localBooks: List<Book>): Boolean {
        // When both the goal and the book carry a series ID, the IDs alone decide, even if the
        // names agree. Otherwise the series name is compared case-insensitively, and unknown books
        // never match.
        val book = localBooks.find { it.id == bookId || it.apiId == bookId } ?: return false
        if (seriesId != null && book.seriesId != null) {
            return book.seriesId == seriesId
        }
        if (seriesName != null && book.series?.equals(seriesName, ignoreCase = true) == true) {
            return true
        }
        return false
    }

    private fun matchesAuthor(bookId: Int, authorId: Int?, authorName: String?, localBooks: List<Book>): Boolean {
        // Follows the same order as matchesSeries: when both author IDs exist they decide,
        // otherwise a case-insensitive name comparison is used, and unknown books never match.
        val book = localBooks.find { it.id == bookId || it.apiId == bookId } ?: return false
        if (authorId != null && book.authorId != null) {
            return book.authorId == authorId
        }
        if (authorName != null && book.author?.equals(authorName, ignoreCase = true) == true) {
            return true
        }
        return false
    }

    /**
     * An ID match is tried first. If it fails and a title is set, the title must match
     * case-insensitively, and the author too when goalBookAuthor is given. With neither an ID nor
     * a title, or with an unknown book, the result is false.
     */
    private fun matchesBook(bookId: Int, goalBookId: Int?, goalBookTitle: String?, goalBookAuthor: String?, localBooks: List<Book>): Boolean {
        if (goalBookId != null) {
            val book = localBooks.find { it.id == bookId || it.apiId == bookId }
            if (book != null && (book.id == goalBookId || book.apiId == goalBookId)) {
                return true
            }
        }
        if (goalBookTitle != null) {
            val book = localBooks.find { it.id == bookId || it.apiId == bookId } ?: return false
            return book.title.equals(goalBookTitle, ignoreCase = true) &&
                (goalBookAuthor == null || book.author?.equals(goalBookAuthor, ignoreCase = true) == true)
        }
        return false
    }
}
