/*
 * Builds the statistics screen's goal and streak context in one suspend pass. It merges stored and
 * event-derived listening sessions, reads per-book and global daily aggregates, and sorts library
 * books into in-progress, downloaded, started and finished lists. It then computes lifetime
 * totals, streaks and goal progress. Results go into shared view-model state (cachedAllSessions,
 * the streak ranges, the first listening date, averageCompletionDaysCache and _uiState), and the
 * merged sessions, local books and week-start preference are also returned for the caller to
 * reuse. Reads wrapped in Result fall back to empty lists, and only the daily listening chart is
 * limited to the selected time range.
 */
package com.draroren.librarian.ui.screens.statistics

import com.draroren.librarian.data.remote.dto.BookDto
import com.draroren.librarian.data.remote.dto.ListeningGoalDto
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.BookProgress
import com.draroren.librarian.domain.model.BookStatus
import com.draroren.librarian.domain.model.EventType
import com.draroren.librarian.domain.model.ReadingStatistics
import com.draroren.librarian.domain.model.progressPercentage
import com.draroren.librarian.domain.settings.WeekStartPreference
import com.draroren.librarian.domain.stats.mergeSessionsDedupingOverlaps
import com.draroren.librarian.ui.screens.goals.GoalProgressCalculator
import kotlinx.serialization.builtins.ListSerializer

/**
 * Loads a broad dataset for goal/streak context and updates streaks + basic stats.
 */
internal suspend fun StatisticsViewModel.refreshGoalsContext(): StatisticsViewModel.GoalsRefreshContext {
    // Runs before any daily stats repository read so that those reads follow it.
    dailyStatsAggregator.ensureAggregatesUpToDate()
    val selectedRange = _uiState.value.selectedTimeRange

    // Sessions come from the local repository and from sessions rebuilt from recorded events
    val localSessions = localBookRepository.getRecentListeningSessions(limit = 1000)
        .getOrDefault(emptyList())
    // The 0L argument is passed unchanged to the event-based session rebuild.
    val eventSessions = getSessionsFromEvents(0L)
    val sharedBooks = localBookRepository.getAllBooks().getOrDefault(emptyList())
    val allSessions = mergeSessionsDedupingOverlaps(
        eventSessions,
        localSessions,
        sharedBooks,
    )
    // Kept on the view model so later work can reuse the merged list without rebuilding it.
    cachedAllSessions = allSessions
    // Each book's most recent session end time, later used as the primary sort key for the book
    // lists.
    val bookLastListenedAtById = allSessions
        .groupBy { it.bookId }
        .mapValues { (_, bookSessions) -> bookSessions.maxOf { it.endTime } }
    val allBookDailyStats = dailyStatsRepository.getAllBookDailyStats()
    // Days with zero listening time are dropped, and each book's days are ordered newest first.
    val dailyListeningDaysByBookId = allBookDailyStats
        .filter { it.totalTimeMs > 0 }
        .groupBy { it.bookId }
        .mapValues { (_, stats) ->
            stats.map { dailyStats ->
                BookListeningDay(
                    date = dailyStats.date,
                    listeningMs = dailyStats.totalTimeMs,
                )
            }.sortedByDescending { it.date }
        }
    val globalDailyStats = dailyStatsRepository.getGlobalDailyStats()
    // Only this chart series is cut to the selected range; the lifetime figures below use the
    // unfiltered globalDailyStats.
    val listeningDailyStats = filterDailyStatsToRange(globalDailyStats, selectedRange)

    // Load local downloaded books first
    val localBookList = localBookRepository.getLocalBooks().getOrDefault(emptyList())

    // Build "Books in Progress" list from local DB
    val inProgressBooks = localBookList
        .filter { !it.isFinished && it.positionMs > 0 }
        .map { localBook ->
            val book = BookDto(
                id = localBook.apiId ?: localBook.id,
                title = localBook.title,
                authorStrings = listOfNotNull(localBook.author),
                narrator = listOfNotNull(localBook.narrator),
                year = localBook.publishedYear,
                duration = localBook.duration?.toString(),
                description = localBook.description,
                totalSize = localBook.fileSize?.toInt() ?: 0,
                coverUrl = localBook.coverUrl,
            )
            val progress = BookProgress(
                bookId = localBook.id,
                positionMs = localBook.positionMs,
                durationMs = localBook.durationMs,
                lastUpdatedMs = localBook.lastUpdatedAt,
                isFinished = localBook.isFinished,
            )
            // Listening days are looked up by local id first and then by apiId, so aggregates
            // stored under either id are found.
            BookProgressWithBook(
                book = book,
                progress = progress,
                localBookId = localBook.id,
                remoteBookId = localBook.apiId,
                isAvailableLocally = localBook.isDownloaded && !localBook.contentPath.isNullOrBlank(),
                listeningDays = dailyListeningDaysByBookId[localBook.id]
                    ?: localBook.apiId?.let { dailyListeningDaysByBookId[it] }
                    ?: emptyList(),
            )
        }
        .sortedByDescending { bookLastListenedAtById[it.localBookId] } // Most recently listened first

    // Every local book is listed here, sorted by title, and its count becomes booksDownloaded.
    val downloadedBooks = localBookList.sortedBy { it.title }

    // Only the newest unmark per book matters, because it is compared with that book's newest
    // finish below.
    val unmarkCompleteEvents = eventRepository.getEventsByType(EventType.BOOK_UNMARK_COMPLETE)
    val latestUnmarkCompleteAtByBookId = unmarkCompleteEvents
        .groupBy { it.bookId }
        .mapValues { (_, events) -> events.maxOf { it.timestampMs } }

    // Derive finished books from local events + local progress.
    val finishEvents = eventRepository.getEventsByType(EventType.BOOK_FINISH) +
        eventRepository.getEventsByType(EventType.BOOK_MARK_COMPLETE)
    // Any of these three event types marks its book as started.
    val startEvents = eventRepository.getEventsByType(EventType.BOOK_START) +
        eventRepository.getEventsByType(EventType.PLAY_START) +
        eventRepository.getEventsByType(EventType.SESSION_START)

    val latestUnmarkCompleteTimestamp = latestUnmarkCompleteAtByBookId

    // A book counts as finished when its latest finish is not older than its latest unmark
    val finishedIds = finishEvents
        .groupBy { it.bookId }
        .filter { (bookId, events) ->
            val latestFinishTimestamp = events.maxOf { it.timestampMs }
            // A book with no unmark event gets 0L, so any finish counts; for example, a finish at
            // 5000 against an unmark at 3000 is finished, against 6000 it is not, and at an equal
            // timestamp it is finished.
            val latestUnmark = latestUnmarkCompleteTimestamp[bookId] ?: 0L
            latestFinishTimestamp >= latestUnmark
        }
        .keys
        .toSet()

    val startedBookIds = startEvents.map { it.bookId }.toSet()
    val finishedBookStats = localBookRepository.getFinishedBookStats()
    // A stats row counts as finished if it is flagged finished or has a finish time, even when the
    // flag is false.
    val finishedStatsBookIds = finishedBookStats
        .filter { it.isFinished || it.finishedAtEpochMs != null }
        .map { it.bookId }
        .toSet()

    // A library book is finished if any signal agrees, including position at or past its duration
    // or progress of at least 99 percent; each id check also tries apiId because events and stats
    // may carry either id.
    val knownBooksFromDbFinished = sharedBooks
        .filter { book ->
            book.isFinished ||
                book.status == BookStatus.Finished ||
                book.isRead ||
                (book.durationMs > 0 && (book.positionMs >= book.durationMs || book.progressPercentage >= 99f)) ||
                book.id in finishedIds ||
                (book.apiId != null && book.apiId in finishedIds) ||
                book.id in finishedStatsBookIds ||
                (book.apiId != null && book.apiId in finishedStatsBookIds)
        }
        .distinctBy { it.id }

    // Holds both local ids and apiIds, so an event id matching either form is treated as a known
    // book.
    val knownBookIdSet = sharedBooks.map { it.id }.toSet() +
        sharedBooks.mapNotNull { it.apiId }.toSet()

    val missingFinishedIds = finishedIds.filterNot { it in knownBookIdSet }.toSet()

    // Placeholder entries for finished books that are not in the local library
    val syntheticFinishedBooks = missingFinishedIds.map { id ->
        val event = allSessions.firstOrNull { it.bookId == id }
        // The title comes from the first merged session for that id, otherwise "Book #" plus the
        // id; no cover or metadata is available.
        Book(
            id = id,
            title = event?.bookTitle ?: "Book #$id",
            author = null,
            narrator = null,
            series = null,
            publishedYear = null,
            coverUrl = "",
            description = null,
            isDownloaded = false,
            isFinished = true,
            status = BookStatus.Finished
        )
    }

    // Descending on a nullable key puts books with no sessions last, and ties fall back to title
    // order.
    val finishedBooks = (knownBooksFromDbFinished + syntheticFinishedBooks)
        .sortedWith(
            compareByDescending<Book> {
                bookLastListenedAtById[it.id]
            }.thenBy { it.title }
        )

    // Includes both ids of each finished book plus the raw event ids, so activity under either id
    // is recognised.
    val finishedIdsAll = finishedBooks
        .flatMap { book -> buildList { add(book.id); book.apiId?.let { add(it) } } }
        .toSet() + finishedIds

    val sessionBookIds = allSessions.map { it.bookId }.toSet()
    // Any id that has a start event, a session, a finish, or a finished stats row counts as
    // activity.
    val anyActivityIds = startedBookIds + sessionBookIds + finishedIdsAll + finishedStatsBookIds
    // Progress, reading status or finish flags also mark a book as started, even with no recorded
    // activity.
    val knownBooksFromDbStarted = sharedBooks
        .filter { book ->
            book.id in anyActivityIds ||
                (book.apiId != null && book.apiId in anyActivityIds) ||
                book.id in finishedStatsBookIds ||
                (book.apiId != null && book.apiId in finishedStatsBookIds) ||
                book.isFinished ||
                book.status == BookStatus.Finished ||
                book.isRead ||
                book.status == BookStatus.Reading ||
                book.positionMs > 0 ||
                book.progressPercentage > 0f ||
                book.id in bookLastListenedAtById ||
                (book.apiId != null && book.apiId in bookLastListenedAtById)
        }
        .distinctBy { it.id }

    // Ids that already got a finished placeholder are excluded, so an unknown book is never given
    // both a finished and a started placeholder.
    val missingStartedIds = anyActivityIds.filterNot { it in knownBookIdSet }
        .filterNot { it in missingFinishedIds }
        .toSet()

    // Placeholder entries for started books that are not in the local library
    val syntheticStartedBooks = missingStartedIds.map { id ->
        val event = allSessions.firstOrNull { it.bookId == id }
        Book(
            id = id,
            title = event?.bookTitle ?: "Book #$id",
            author = null,
            narrator = null,
            series = null,
            publishedYear = null,
            coverUrl = "",
            description = null,
            isDownloaded = false,
            isFinished = false,
            status = BookStatus.Reading
        )
    }

    // Finished books are merged in as well, so booksStarted counts finished books too; distinctBy
    // keeps the first occurrence of each id.
    val startedBooks = (
        knownBooksFromDbStarted +
            knownBooksFromDbFinished +
            syntheticFinishedBooks +
            syntheticStartedBooks
        )
        .distinctBy { it.id }
        .sortedWith(
            compareByDescending<Book> {
                bookLastListenedAtById[it.id]
            }.thenBy { it.title }
        )

    // Calculate statistics from ALL historical data (not filtered range) for accurate lifetime stats
    val allDailyStats = globalDailyStats
    val totalListeningTime = globalDailyStats.sumOf { it.totalTimeMs }
    // For example, 3,600,000 ms over 4 sessions gives 900,000 ms by integer division; if the
    // session count sums to zero it is raised to 1, so the result is the total time.
    val avgSession = if (allDailyStats.isNotEmpty()) {
        totalListeningTime / allDailyStats.sumOf { it.sessionCount }.coerceAtLeast(1)
    } else {
        0L
    }

    val streakSummary = calculateStreaks(allDailyStats)
    // Only days with listening time count toward streak ranges and the earliest listening date,
    // which is null when there are none.
    val listeningDates = allDailyStats.filter { it.totalTimeMs > 0 }.map { it.date }
    _streakRanges.value = findStreakRanges(listeningDates)
    _firstListeningDate.value = listeningDates.minOrNull()

    // Genres and playback speed are fixed values here and are not derived from data.
    val stats = ReadingStatistics(
        totalListeningTimeMs = totalListeningTime,
        booksDownloaded = downloadedBooks.size,
        booksStarted = startedBooks.size,
        booksFinished = finishedBooks.size,
        averageSessionLengthMs = avgSession,
        currentStreak = streakSummary.current,
        longestStreak = streakSummary.longest,
        longestStreakEndDate = streakSummary.longestEndDate,
        favoriteGenres = emptyList(),
        averagePlaybackSpeed = 1.0f
    )

    // Average days from start to finish across finished books
    // Uses finished book stats from LocalBookRepository
    val finishedBookDurations = finishedBookStats.mapNotNull { stats ->
        val finishedMs = stats.finishedAtEpochMs ?: return@mapNotNull null
        // Rows missing either timestamp are skipped; for example, 172,800,000 ms between start and
        // finish gives 2.0 days.
        val startedMs = stats.startedAtEpochMs ?: return@mapNotNull null
        (finishedMs - startedMs) / (1000f * 60 * 60 * 24) // Days
    }
    // With no completed start-to-finish pairs the cached average is 0f.
    averageCompletionDaysCache = if (finishedBookDurations.isNotEmpty()) {
        finishedBookDurations.average().toFloat()
    } else {
        0f
    }

    // Load cached goals and calculate their progress (prefer the in-memory cache)
    val cachedGoalsResult = if (cachedGoals.isNotEmpty()) {
        cachedGoals
    } else {
        // A missing settings manager, no stored JSON or a decode failure all end in an empty goal
        // list.
        runCatching {
            settingsManager?.getCachedGoalsJson()?.let { goalsJson ->
                json.decodeFromString(ListSerializer(ListeningGoalDto.serializer()), goalsJson)
            }
        }.getOrNull() ?: emptyList()
    }
    // Falls back to SUNDAY when settings are unavailable.
    val weekStartPreference = settingsManager?.settings?.value?.weekStartPreference
        ?: WeekStartPreference.SUNDAY
    // Each goal's progress is computed over the full merged session history and local books, not
    // over the selected range.
    val calculatedGoalProgress = cachedGoalsResult.map { goal ->
        GoalProgressCalculator.calculateGoalProgress(
            goal = goal,
            sessions = allSessions,
            localBooks = localBookList,
            weekStartPreference = weekStartPreference
        )
    }

    // Every list and statistic is published in one copy, so the screen sees them together, and
    // this also clears the loading flag.
    _uiState.value = _uiState.value.copy(
        readingStats = stats,
        dailyListening = listeningDailyStats,
        recentSessions = allSessions,
        booksInProgress = inProgressBooks,
        listeningGoals = calculatedGoalProgress,
        isLoading = false,
        downloadedBooksList = downloadedBooks,
        startedBooksList = startedBooks,
        finishedBooksList = finishedBooks
    )

    // The same merged sessions, local books and week-start preference used above are handed back
    // to the caller.
    return StatisticsViewModel.GoalsRefreshContext(
        sessions = allSessions,
        localBooks = localBookList,
        weekStartPreference = weekStartPreference
    )
}
