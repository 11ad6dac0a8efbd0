/*
 * Builds the profile screen's listening and library statistics, first from local data and then,
 * for signed-in users, from the server. Start and stop events from the last 30 days are paired per
 * book and device to total monthly and today's listening time. Library counts come from the local
 * book repository. Local figures are written to the view model's UI state before any network call,
 * so the screen has values even if the server calls fail. Each remote call has its own try block,
 * so one failure does not block the other.
 */
package com.draroren.librarian.ui.screens.profile

import androidx.lifecycle.viewModelScope

import com.draroren.librarian.domain.model.EventType
import com.draroren.librarian.domain.model.ListeningEvent
import com.draroren.librarian.domain.model.progressPercentage
import com.draroren.librarian.ui.util.toDecimalString

import io.github.aakira.napier.Napier

import kotlin.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.toLocalDateTime

/**
 * nowMs is epoch milliseconds and anchors both windows; hasAccount decides whether the remote
 * steps run.
 */
internal suspend fun CoroutineScope.loadStats(viewModel: ProfileViewModel, nowMs: Long, hasAccount: Boolean) {
    // Month logic: Rolling 30 days
    val thirtyDaysMs = 30L * 24 * 3600 * 1000
    // The window is 2,592,000,000 ms, so events older than exactly 30 days before nowMs are never
    // loaded.
    val monthCutoffMs = nowMs - thirtyDaysMs

    // Today logic: Start of local day
    val tz = TimeZone.currentSystemDefault()
    // The local date is taken in the system time zone, so "today" starts at local midnight rather
    // than UTC midnight.
    val nowInstant = Instant.fromEpochMilliseconds(nowMs).toLocalDateTime(tz)
    val todayDate = nowInstant.date

    // Start of today in local time
    val startOfToday = todayDate.atStartOfDayIn(tz).toEpochMilliseconds()

    val startEventTypes = setOf(EventType.PLAY_START, EventType.PLAY_RESUME)
    val stopEventTypes = setOf(EventType.PLAY_PAUSE, EventType.PLAY_STOP)

    // 1. Calculate Local Aggregates for BOTH Today and Month in one pass
    val allEvents = viewModel.eventRepository.getEventsSince(monthCutoffMs)
    // Sorting by timestamp ensures each start is seen before the stop that closes it; all other
    // event types are dropped.
    val sessionEvents = allEvents
        .filter { it.eventType in startEventTypes || it.eventType in stopEventTypes }
        .sortedBy { it.timestampMs }

    var monthlyMs = 0L
    var monthlySessions = 0
    var todayMs = 0L
    // Only the latest start per book-and-device key is kept, so a second start without a stop
    // replaces the first.
    val lastStartByBook = mutableMapOf<String, ListeningEvent>()

    for (event in sessionEvents) {
        val sessionKey = "${event.bookId}_${event.deviceId}"
        when (event.eventType) {
            in startEventTypes -> {
                lastStartByBook[sessionKey] = event
            }
            in stopEventTypes -> {
                // Duration prefers the stored listening duration, then stop time minus start time
                // clamped at zero, then zero. For example, a start at 1,000 and a stop at 61,000
                // with no metadata gives 60,000 ms.
                val duration = event.metadata.listeningDurationMs
                    ?: lastStartByBook[sessionKey]?.let { (event.timestampMs - it.timestampMs).coerceAtLeast(0L) }
                    ?: 0L

                if (duration > 0) {
                    // A stop with no recorded start, such as one whose start fell before the
                    // cutoff, is judged by the stop's own time.
                    val startTime = lastStartByBook[sessionKey]?.timestampMs ?: event.timestampMs
                    monthlyMs += duration
                    monthlySessions++

                    if (startTime >= startOfToday) {
                        todayMs += duration
                    }
                }
                // Clearing the key stops a later stop from pairing with an already-used start.
                lastStartByBook.remove(sessionKey)
            }
            else -> {}
        }
    }
    // 2. Fetch Library Stats (Local)
    val localDownloadedBooks = viewModel.localBookRepository.getLocalBooks().getOrElse { emptyList() }
    val allKnownBooks = viewModel.localBookRepository.getAllBooks().getOrElse { emptyList() }

    val booksDownloaded = localDownloadedBooks.size
    val booksFinished = allKnownBooks.count { it.isFinished }
    // Books count as in progress only when unfinished with progress above zero; started is in
    // progress plus finished.
    val booksInProgress = allKnownBooks.count { !it.isFinished && it.progressPercentage > 0f }
    val booksStarted = booksInProgress + booksFinished

    // 3. Update initial UI state with local data (no extra DB queries needed)
    viewModel._uiState.value = viewModel._uiState.value.copy(
        todayListeningHours = (todayMs / 3600000.0).toFloat().toDecimalString(1),
        monthListeningHours = (monthlyMs / 3600000.0).toFloat().toDecimalString(1),
        localTotalListeningMs = monthlyMs,
        localSessionCount = monthlySessions,
        localBooksInProgress = booksInProgress,
        localBooksDownloaded = booksDownloaded,
        totalListeningTime = viewModel.formatDuration(monthlyMs),
        averageSessionTime = if (monthlySessions > 0) viewModel.formatDuration(monthlyMs / monthlySessions) else "0m",
        booksDownloaded = booksDownloaded,
        booksStarted = booksStarted,
        booksFinished = booksFinished,
        completionRate = if (booksStarted > 0) (booksFinished.toFloat() / booksStarted) * 100 else 0f
    )

    // Without an account, the local-only values remain the final state.
    if (!hasAccount) return
    
    // 4. Remote Sync & Fallback
    viewModel.viewModelScope.launch { viewModel.syncStatusProvider.retrySync() }
    
    // The sync is launched separately and is not awaited before the statistics requests.
    try {
        // Monthly USER stats from server (streaks, book status)
        val monthlyStats = viewModel.remoteBookRepository.getStatisticsOverview("month")
        
        viewModel._uiState.value = viewModel._uiState.value.copy(
            monthBooksFinished = monthlyStats.booksFinished,
            currentStreak = monthlyStats.currentStreak,
            longestStreak = monthlyStats.longestStreak,
            favoriteGenres = monthlyStats.favoriteGenres.take(3)
        )
    } catch (e: Exception) { Napier.w("Failed to load monthly remote stats: ${e.message}", tag = "ProfileViewModel") }
    
    try {
        // All-time stats for long-term status
        val allTimeStats = viewModel.remoteBookRepository.getStatisticsOverview("all_time")
        
        // The higher of the local and server counts is kept. The completion rate switches to the
        // server's all-time figures whenever the server reports started books, for example 3 of 12
        // gives 25.
        viewModel._uiState.value = viewModel._uiState.value.copy(
            booksStarted = maxOf(viewModel._uiState.value.booksStarted, allTimeStats.booksStarted),
            booksFinished = maxOf(viewModel._uiState.value.booksFinished, allTimeStats.booksFinished),
            completionRate = if (allTimeStats.booksStarted > 0) (allTimeStats.booksFinished.toFloat() / allTimeStats.booksStarted) * 100 else viewModel._uiState.value.completionRate
        )
    } catch (e: Exception) { Napier.w("Failed to load all-time remote stats: ${e.message}", tag = "ProfileViewModel") }
    
}
