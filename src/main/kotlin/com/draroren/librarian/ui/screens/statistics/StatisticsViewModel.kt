package com.draroren.librarian.ui.screens.statistics

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.remote.dto.DailyStatsResponse
import com.draroren.librarian.data.remote.dto.ListeningGoalDto
import com.draroren.librarian.data.remote.dto.StatisticsOverviewResponse
import com.draroren.librarian.data.repository.BookRepository
import com.draroren.librarian.domain.backend.BackendListeningStats
import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.backend.ListeningStatsBackend
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.DailyListening
import com.draroren.librarian.domain.model.ListeningSession
import com.draroren.librarian.domain.model.ReadingStatistics
import com.draroren.librarian.domain.repository.BookRepository as LocalBookRepository
import com.draroren.librarian.domain.repository.DailyStatsRepository
import com.draroren.librarian.domain.repository.EventRepository
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.settings.WeekStartPreference
import com.draroren.librarian.domain.stats.DailyStatsAggregator
import com.draroren.librarian.domain.stats.formatTimestampToDate
import com.draroren.librarian.domain.stats.getSessionsFromEvents
import com.draroren.librarian.domain.stats.mergeSessionsDedupingOverlaps
import com.draroren.librarian.domain.sync.EventSyncManager
import com.draroren.librarian.ui.screens.goals.GoalProgressCalculator
import com.draroren.librarian.ui.util.formatTwoLevelDuration
import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.util.UserErrors
import kotlin.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.minus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

private const val MS_PER_HOUR = 3_600_000L
private const val MS_PER_DAY = 86_400_000L

/**
 * Zero-padded so keys sort as text in date order, e.g. (987, 3) gives "0987-03".
 */
internal fun calendarMonthKey(year: Int, month: Int): String =
    "${year.toString().padStart(4, '0')}-${month.toString().padStart(2, '0')}"

private fun calendarDaysInMonth(year: Int, month: Int): Int {
    // Months outside 1..12 return 31.
    return when (month) {
        1, 3, 5, 7, 8, 10, 12 -> 31
        4, 6, 9, 11 -> 30
        2 -> {
            // Gregorian leap rule: 2000 is leap, 1900 is not.
            val isLeap = (year % 4 == 0 && year % 100 != 0) || (year % 400 == 0)
            if (isLeap) 29 else 28
        }
        else -> 31
    }
}

fun shouldUseLocalReadingStatistics(
    serverStatistics: StatisticsOverviewResponse?
): Boolean = serverStatistics == null

fun cumulativeReadingStatistics(
    selectedRange: StatisticsOverviewResponse,
    allTime: StatisticsOverviewResponse?,
    localTotalMs: Long,
    booksDownloaded: Int = 0
): ReadingStatistics {
    // Prefer all-time totals; fall back to the selected range.
    val base = allTime ?: selectedRange
    // Total listening takes the larger of the server and local figures; readingSpeedWpm is always
    // 1.0f.
    return ReadingStatistics(
        maxOf(base.totalListeningTimeMs, localTotalMs),
        booksDownloaded,
        base.booksStarted,
        base.booksFinished,
        base.averageSessionDurationMs,
        base.currentStreak,
        base.longestStreak,
        favoriteGenres = base.favoriteGenres,
        averagePlaybackSpeed = 1.0f
    )
}

/**
 * ViewModel for the Statistics screen
 * Manages state and business logic for reading statistics display
 */
class StatisticsViewModel(
    private val remoteBookRepository: BookRepository,
    internal val localBookRepository: LocalBookRepository,
    internal val eventRepository: EventRepository,
    internal val eventSyncManager: EventSyncManager,
    internal val dailyStatsAggregator: DailyStatsAggregator,
    internal val dailyStatsRepository: DailyStatsRepository,
    private val bookApi: BookApi? = null,
    internal val settingsManager: SettingsManager? = null, // For persisting goals
    private val snapshotStore: StatisticsSnapshotStore? = null,
    private val backendManager: BackendManager? = null
) : ViewModel() {

    /** Shared JSON instance for goal serialization */
    internal val json = Json { ignoreUnknownKeys = true }

    // Server-provided stats
    private val _serverStats = MutableStateFlow<StatisticsOverviewResponse?>(null)
    val serverStats: StateFlow<StatisticsOverviewResponse?> = _serverStats.asStateFlow()

    private val _dailyServerStats = MutableStateFlow<DailyStatsResponse?>(null)
    val dailyServerStats: StateFlow<DailyStatsResponse?> = _dailyServerStats.asStateFlow()

    // Listening stats of the connected backends that serve them, by backend display name
    private val _backendStats = MutableStateFlow<Map<String, BackendListeningStats>>(emptyMap())
    val backendStats: StateFlow<Map<String, BackendListeningStats>> = _backendStats.asStateFlow()

    // Calendar data: month key → daily listening entries
    private val _calendarMonths = MutableStateFlow<Map<String, List<DailyListening>>>(emptyMap())
    val calendarMonths: StateFlow<Map<String, List<DailyListening>>> = _calendarMonths.asStateFlow()

    // Streak ranges
    internal val _streakRanges = MutableStateFlow<List<StreakRange>>(emptyList())
    val streakRanges: StateFlow<List<StreakRange>> = _streakRanges.asStateFlow()

    internal val _firstListeningDate = MutableStateFlow<String?>(null)
    val firstListeningDate: StateFlow<String?> = _firstListeningDate.asStateFlow()

    // Calendar day sheet: per-date hourly listening (Map<hour, durationMs>)
    private val _calendarDayHours = MutableStateFlow<Map<String, Map<Int, Long>>>(emptyMap())
    val calendarDayHours: StateFlow<Map<String, Map<Int, Long>>> = _calendarDayHours.asStateFlow()

    // Calendar day sheet: per-book listening totals for a date, most-listened first
    private val _calendarDayBooks =
        MutableStateFlow<Map<String, List<CalendarDayBookTotal>>>(emptyMap())
    val calendarDayBooks: StateFlow<Map<String, List<CalendarDayBookTotal>>> =
        _calendarDayBooks.asStateFlow()

    internal val _uiState = MutableStateFlow(StatisticsUiState())
    val uiState: StateFlow<StatisticsUiState> = _uiState.asStateFlow()

    // Cache for pre-fetched daily stats
    private val prefetchedDailyStats = mutableMapOf<TimeRange, DailyStatsResponse>()

    // All sessions (synced + local), computed once and reused.
    internal var cachedAllSessions: List<ListeningSession>? = null
    private val allSessionsMutex = Mutex()

    private suspend fun getAllSessionsCached(): List<ListeningSession> {
        cachedAllSessions?.let { return it }
        // Checked again under the lock so callers that waited for the first build reuse its result
        // instead of reloading events and books.
        return allSessionsMutex.withLock {
            cachedAllSessions?.let { return it }
            val synced = getSessionsFromEvents(0)
            // Local sessions are capped at the 1000 most recent, and a failed read counts as none
            // rather than failing the whole load.
            val unlogged = localBookRepository.getRecentListeningSessions(limit = 1000)
                .getOrElse { emptyList() }
            val allBooks = localBookRepository.getAllBooks().getOrElse { emptyList() }
            // Synced events (cutoff 0, so all of them) and local sessions can describe the same
            // listening; the merge keeps overlaps from being counted twice.
            mergeSessionsDedupingOverlaps(synced, unlogged, allBooks).also {
                cachedAllSessions = it
            }
        }
    }

    // Last fetched listening goals
    internal lateinit var cachedGoals: List<ListeningGoalDto>

    init {
        // Without a store, nothing is shown until loadStatistics fills the state.
        snapshotStore?.let { store ->
            viewModelScope.launch { loadSnapshotIntoUiState(store) }
        }
        // cachedGoals is lateinit, so it must be assigned before anything reads it.
        cachedGoals = emptyList()
        loadStatistics()
    }

    /**
     * Change the time range and reload statistics
     */
    fun setTimeRange(timeRange: TimeRange) {
        _uiState.value = _uiState.value.copy(selectedTimeRange = timeRange)
        loadStatistics()
    }

    /**
     * Refresh statistics (e.g., after syncing progress)
     */
    fun refresh() {
        loadStatistics()
    }

    /**
     * Load aggregated listening data for one month into the calendar map.
     * Idempotent — months already present in the map are not re-computed.
     */
    fun loadCalendarMonth(year: Int, month: Int) {
        val key = calendarMonthKey(year, month)
        // The check runs before the launch, so two calls for the same month before the first
        // finishes both compute from the same cached sessions and the later write replaces the
        // earlier.
        if (_calendarMonths.value.containsKey(key)) return
        viewModelScope.launch {
            val sessions = getAllSessionsCached()
            // Filter + group off the main thread; the writeback below stays on Main.
            val entries = withContext(Dispatchers.Default) {
                monthDailyListening(sessions, key)
            }
            // Read-modify-write of the whole map; it runs back on the launching dispatcher after
            // the Default work returns.
            _calendarMonths.value = _calendarMonths.value + (key to entries)
        }
    }

    private fun loadLocalStatistics() {
        viewModelScope.launch {
            try {
                val recentBooksResponse = remoteBookRepository.getRecentBooks(page = 1, perPage = 100)
                _uiState.value = _uiState.value.copy(
                    recentSessions = emptyList(),
                    downloadedBooks = recentBooksResponse.allBooks,
                    isLoading = false
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(error = UserErrors.message(e), isLoading = false)
            }
        }
    }

    /** Clear the current error message. */
    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    /**
     * Load hourly listening breakdown for a specific date (used in calendar day detail sheet).
     * No-op if already cached for that date.
     */
    fun loadCalendarDay(date: String) {
        // Both maps are written together at the end, so a date counts as loaded only when both
        // already hold it.
        if (_calendarDayHours.value.containsKey(date) &&
            _calendarDayBooks.value.containsKey(date)
        ) return
        viewModelScope.launch {
            val allSessions = getAllSessionsCached()

            val (clamped, byBook) =
                withContext(Dispatchers.Default) {
                    val local = TimeZone.currentSystemDefault()
                    // Per-hour totals: walk each session and split its duration across the
                    // hours it overlaps (local-zone wall clock). The part of a session past
                    // midnight wraps into the early-hour buckets.
                    val hourly = MutableList(24) { 0L }
                    // Per-book totals for this date: each session credited fully to the book
                    // playing when it started, so the per-book rows sum to the day total.
                    val bookTotals = mutableMapOf<String, Long>()
                    for (session in allSessions) {
                        val durationMs = session.adjustedDuration
                        // Zero or negative durations contribute nothing and are skipped before any
                        // bucketing.
                        if (durationMs <= 0) continue
                        val start = Instant.fromEpochMilliseconds(session.startTime)
                            .toLocalDateTime(local)
                        // Only sessions that start on this date count; a session that began the
                        // previous evening and ran into this date adds nothing here.
                        if (start.date.toString() == date) {
                            // Untitled sessions group by id, e.g. id 7 becomes "Book 7".
                            val key = session.bookTitle ?: "Book ${session.bookId}"
                            bookTotals[key] = (bookTotals[key] ?: 0L) + durationMs
                            val startMs = session.startTime
                            val endMs = startMs + durationMs
                            val dayStartMs = start.date
                                .atTime(0, 0)
                                .toInstant(local)
                                .toEpochMilliseconds()
                            var cursor = startMs
                            while (cursor < endMs) {
                                // absHour counts whole hours since local midnight of the start
                                // date and may pass 23 for a session running past midnight; % 24
                                // wraps that tail into the early buckets. Example: start 23:30, 90
                                // min gives 30 min to bucket 23, then 60 min to bucket 0.
                                val absHour = (cursor - dayStartMs) / MS_PER_HOUR
                                val bucket = (absHour % 24).toInt()
                                val bucketEndMs = dayStartMs + (absHour + 1) * MS_PER_HOUR
                                val segEnd = minOf(bucketEndMs, endMs)
                                hourly[bucket] += segEnd - cursor
                                cursor = segEnd
                            }
                        }
                    }
                    val clampedHours =
                        hourly.mapIndexedNotNull { hour, ms ->
                            if (ms <= 0L) return@mapIndexedNotNull null
                            // A sub-minute bucket rounding to "0m" would pair with a filled
                            // bar — clamp such hours up to the 1m floor.
                            val clampedMs = if (formatTwoLevelDuration(ms) == "0m") 60_000L else ms
                            hour to clampedMs
                        }.toMap()
                    Pair(
                        clampedHours,
                        bookTotals.entries
                            .sortedByDescending { it.value }
                            .map { CalendarDayBookTotal(it.key, it.value) },
                    )
                }
            _calendarDayHours.value = _calendarDayHours.value + (date to clamped)
            _calendarDayBooks.value = _calendarDayBooks.value + (date to byBook)
        }
    }

    /**
     * Update a book's finished status
     */
    fun updateBookStatus(bookProgress: BookProgressWithBook, finished: Boolean) {
        viewModelScope.launch {
            updateBookStatus(finished, bookProgress)
        }
    }

    /**
     * Load statistics: build the local goal context, refresh goals from the server
     * and persist a snapshot of the resulting state.
     */
    private fun loadStatistics() {
        viewModelScope.launch {
            // Only show loading on first load (when readingStats is null)
            if (_uiState.value.readingStats == null) {
                _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            }
            try {
                // Offload heavy calculation to background thread (Dispatchers.Default)
                val refreshContext = withContext(Dispatchers.Default) {
                    refreshGoalsContext()
                }
                refreshGoalsFromServer(refreshContext)

                // Persist the freshest derived state for instant display on next launch.
                snapshotStore?.save(_uiState.value.toSnapshot(PlatformTime.currentTimeMillis()))
                loadServerStatistics()
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(error = UserErrors.message(e), isLoading = false)
            }
        }
    }

    /**
     * The server's lifetime overview and its daily figures for the selected range, and the
     * connected backends' listening stats. A failed or missing server leaves its figures empty, so
     * only the local figures show.
     */
    private suspend fun loadServerStatistics() {
        val range = _uiState.value.selectedTimeRange
        _serverStats.value = runCatching { remoteBookRepository.getStatisticsOverview("all_time") }.getOrNull()
        val startDate = if (range == TimeRange.ALL_TIME) null else
            formatTimestampToDate(PlatformTime.currentTimeMillis() - range.days * MS_PER_DAY)
        _dailyServerStats.value = runCatching { remoteBookRepository.getDailyStats(startDate = startDate) }.getOrNull()
        // A backend whose stats fail or come back empty is left out.
        _backendStats.value = backendManager?.connectedBackends?.value.orEmpty()
            .filterIsInstance<ListeningStatsBackend>()
            .mapNotNull { backend -> backend.getBackendListeningStats().getOrNull()?.let { backend.displayName to it } }
            .toMap()
    }

    /** Fetch listening goals from server and recompute progress with local data */
    private suspend fun refreshGoalsFromServer(context: GoalsRefreshContext) {
        val result = runCatching {
            // A missing API, a failed call or a thrown exception all leave the current goals
            // untouched.
            bookApi?.getListeningGoals()?.getOrNull()?.goals
        }.getOrNull() ?: return

        // An empty server list is treated as no update, so previously shown goals are not wiped.
        if (result.isEmpty()) return

        cachedGoals = result

        // Persist fetched goals so they survive offline / between sessions
        runCatching {
            settingsManager?.saveCachedGoalsJson(
                json.encodeToString(ListSerializer(ListeningGoalDto.serializer()), result)
            )
        }

        val goalsWithLocalProgress = result.map { goal ->
            GoalProgressCalculator.calculateGoalProgress(
                goal = goal,
                sessions = context.sessions,
                localBooks = context.localBooks,
                weekStartPreference = context.weekStartPreference
            )
        }
        _uiState.value = _uiState.value.copy(
            listeningGoals = goalsWithLocalProgress,
        )
    }

    /** Snapshot of all local inputs needed to derive goal progress off the main thread */
    internal data class GoalsRefreshContext(
        val sessions: List<ListeningSession>,
        val localBooks: List<Book>,
        val weekStartPreference: WeekStartPreference
    )

    internal suspend fun getSessionsFromEvents(cutoffMs: Long): List<ListeningSession> {
        /**
         * The three-argument call resolves to the imported top-level function, not this
         * one-argument overload, so this doesn't recurse.
         */
        return com.draroren.librarian.domain.stats.getSessionsFromEvents(eventRepository, cutoffMs)
    }

    internal fun filterDailyStatsToRange(
        allDailyStats: List<DailyListening>,
        timeRange: TimeRange
    ): List<DailyListening> {
        if (timeRange == TimeRange.ALL_TIME) {
            return allDailyStats.sortedByDescending { it.date }
        }
        // Example: 7 days puts the cutoff 604_800_000 ms before now.
        val cutoffMs = PlatformTime.currentTimeMillis() - (timeRange.days * MS_PER_DAY)
        val cutoffDate = formatTimestampToDate(cutoffMs)
        return allDailyStats
            .filter { it.date >= cutoffDate }
            .sortedByDescending { it.date }
    }

    /**
     * Calculate reading streaks from daily listening data.
     *
     * @param dailyListening Daily listening entries to compute streaks from.
     * @return [StreakResult] with current and longest streak counts, where longest streak
     *   is always >= current streak.
     */
    internal fun calculateStreaks(dailyListening: List<DailyListening>): StreakResult {
        val datesWithListening = dailyListening
            .filter { it.totalTimeMs > 0 }
            .map { it.date }
            .toSet()

        if (datesWithListening.isEmpty()) {
            return StreakResult(0, 0, null)
        }

        // Anchor for current streak: today must be the reference (or yesterday if today has no listening yet)
        val today =
            runCatching { LocalDate.parse(formatTimestampToDate(PlatformTime.currentTimeMillis())) }
                .getOrNull()
        // Anchoring on yesterday when today has no listening yet keeps a streak alive until today
        // is over. If today can't be parsed, there is no current streak.
        var currentStreakAnchor = when {
            today == null -> null
            datesWithListening.contains(today.toString()) -> today
            datesWithListening.contains(today.minus(1, DateTimeUnit.DAY).toString()) -> today.minus(
                1,
                DateTimeUnit.DAY
            )

            else -> null // No current streak
        }

        // Calculate current streak: count consecutive days going backward from anchor
        var currentStreak = 0
        var currentStreakEndDate: String? = currentStreakAnchor?.toString()
        // Bounding by the set size stops the backward walk once every listened day has been
        // counted.
        while (currentStreakAnchor != null && currentStreak < datesWithListening.size) {
            if (datesWithListening.contains(currentStreakAnchor.toString())) {
                currentStreak++
                currentStreakAnchor = currentStreakAnchor.minus(1, DateTimeUnit.DAY)
            } else break
        }

        // Calculate longest streak: scan ALL dates to find the longest consecutive run,
        // and capture which date that streak ended on.
        val sortedDates = datesWithListening.sorted()
        var longestStreak = 0
        var longestStreakEndDate: String? = null
        var tempStreak = 0
        var prevDate: String? = null

        // Example: days 1, 2, 3, 5, 6 give runs 1, 2, 3, 1, 2, so longest is 3, ending on day 3.
        // The strict > keeps the earliest run on ties.
        for (dateStr in sortedDates) {
            if (prevDate != null && !isNextDay(prevDate, dateStr)) {
                tempStreak = 1 // Reset streak on gap
            } else {
                tempStreak++
            }
            if (tempStreak > longestStreak) {
                longestStreak = tempStreak
                longestStreakEndDate = dateStr
            }
            prevDate = dateStr
        }

        // Ensure longestStreak >= currentStreak, and attach the run's actual end date.
        return if (currentStreak >= longestStreak) {
            // Current streak IS (or beats) the flat longest — highlight its end date
            StreakResult(currentStreak, currentStreak, currentStreakEndDate)
        } else {
            StreakResult(currentStreak, longestStreak, longestStreakEndDate)
        }
    }

    /** Check if dateStr is exactly one day after prevDateStr */
    private fun isNextDay(prevDateStr: String, nextDateStr: String): Boolean {
        return try {
            // Both dates are pinned to UTC midnight, so clock changes never apply. The exact gap
            // is 86_400_000 ms and the window allows about ±400_000. A malformed date breaks the
            // run instead of throwing.
            val prev = Instant.parse("${prevDateStr}T00:00:00Z")
            val next = Instant.parse("${nextDateStr}T00:00:00Z")
            val diff = next.toEpochMilliseconds() - prev.toEpochMilliseconds()
            diff in 86_000_000L..86_800_000L // ~24 hours with some flexibility
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Get formatted listening data for the Listening card
     */
    val listeningChart: ListeningChart
        get() {
            val dailyData = _uiState.value.dailyListening
            val stats = _uiState.value.readingStats

            val chartPoints = dailyData.map { daily ->
                DailyChartPoint(
                    date = daily.date,
                    timeMs = daily.totalTimeMs,
                    formattedTime = formatDuration(daily.totalTimeMs)
                )
            }

            // Calculate average daily from the selected range
            // This should match the sum of all bars that have data
            val totalMs = stats?.totalListeningTimeMs ?: dailyData.sumOf { it.totalTimeMs }
            val averageDailyMs = if (dailyData.isNotEmpty()) {
                // Integer division over every entry, zero days included. Example: 30, 0 and 60 min
                // give 30 min.
                dailyData.sumOf { it.totalTimeMs } / dailyData.size
            } else 0L

            return ListeningChart(
                totalTime = formatDuration(totalMs),
                averageDaily = formatDuration(averageDailyMs),
                longestStreak = stats?.longestStreak ?: 0,
                longestStreakEndDate = stats?.longestStreakEndDate,
                currentStreak = stats?.currentStreak ?: 0,
                dailyData = chartPoints
            )
        }

    /**
     * Get formatted reading data for the Reading card
     */
    val bookStats: BookStats
        get() {
            // Without stats every figure is zero, not an error.
            val stats = _uiState.value.readingStats ?: return BookStats(0, 0, 0, 0f, 0f)

            val completionRate = if (stats.booksStarted > 0) {
                // Example: 3 finished of 4 started gives 75f, a percentage rather than a fraction.
                stats.booksFinished.toFloat() / stats.booksStarted * 100f
            } else 0f

            // Average number of days to finish a book (cached value)
            val avgCompletionDays = calculateAverageCompletionDays()

            return BookStats(
                totalDownloaded = stats.booksDownloaded,
                totalStarted = stats.booksStarted,
                totalFinished = stats.booksFinished,
                completionRate = completionRate,
                averageCompletionDays = avgCompletionDays
            )
        }

    // Cached value for average completion days
    internal var averageCompletionDaysCache: Float = 0f

    private fun calculateAverageCompletionDays(): Float {
        return averageCompletionDaysCache
    }

    /** Format milliseconds as a two-level duration */
    private fun formatDuration(durationMs: Long): String = formatTwoLevelDuration(durationMs)
}
