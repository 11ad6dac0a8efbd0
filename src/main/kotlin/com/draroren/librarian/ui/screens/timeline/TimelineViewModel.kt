/*
 * Loads listening-time bars for the timeline screen and publishes them as one TimelineUiState
 * through a StateFlow. Each filter change clears the selected bar and restarts the load, and each
 * load cancels the one before it, so only the newest result lands in the state. A load first asks
 * BookApi for stats and falls back to local data when the call fails or returns no bars. The
 * fallback rebuilds playback segments from raw events, one device at a time, and then groups them
 * into labelled buckets for the chosen resolution. A bar tap builds its detail from that bar
 * alone, without another request.
 */
package com.draroren.librarian.ui.screens.timeline

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.remote.dto.TimelineBarDto
import com.draroren.librarian.data.remote.dto.TimelineDetailDto
import com.draroren.librarian.data.remote.dto.TimelineStatsResponse
import com.draroren.librarian.data.remote.dto.TimelineSummaryDto
import com.draroren.librarian.domain.model.EventType
import com.draroren.librarian.domain.model.ListeningEvent
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.repository.EventRepository
import com.draroren.librarian.ui.screens.library.utils.removeSeriesPrefix
import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.util.UserErrors
import io.github.aakira.napier.Napier
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

/**
 * Event types that start a segment in reconstructSegments; a second open while one is pending
 * closes the first at the second's timestamp.
 */
internal val OPEN_EVENT_TYPES = setOf(EventType.PLAY_START, EventType.PLAY_RESUME, EventType.SESSION_START)

/**
 * Event types that end the pending segment; a close with no pending open is ignored.
 */
internal val CLOSE_EVENT_TYPES = setOf(EventType.PLAY_PAUSE, EventType.PLAY_STOP, EventType.SESSION_END)

/**
 * The range counts today as its first day, so a period with days = 7 starts six days before today;
 * ALL_TIME starts at the epoch date, which matches the 0 cutoff used by the local fallback.
 */
internal fun timelineStartDate(period: TimelinePeriod, today: LocalDate): String =
    if (period == TimelinePeriod.ALL_TIME) {
        "1970-01-01"
    } else {
        today.minus(period.days - 1, DateTimeUnit.DAY).toString()
    }

/**
 * Segments shorter than this are dropped after reconstruction, which discards brief open and close
 * pairs.
 */
private const val MIN_SEGMENT_MS = 5_000L

/**
 * Returns a copy of the state with the selection applied; a null or out-of-range index clears both
 * the selection and the detail, so with three bars an index of 5 selects nothing.
 */
internal fun selectTimelineBar(
    uiState: TimelineUiState,
    index: Int?,
): TimelineUiState {
    val selectedIndex = index?.takeIf { it in uiState.bars.indices }
    val selectedBar = selectedIndex?.let(uiState.bars::get)

    return uiState.copy(
        selectedBarIndex = selectedIndex,
        detail = selectedBar?.let { timelineDetailForBar(it, uiState.selectedResolution) },
    )
}

// Builds a detail entry from the bar alone; the bar's period serves as start, end and period.
private fun timelineDetailForBar(
    bar: TimelineBarDto,
    resolution: TimelineResolution,
): TimelineDetailDto {
    // Whole seconds with the remainder cut off and clamped to fit an Int; for example 90_500 ms
    // gives 90 s, and the minutes value that follows is 90 / 60 = 1.
    val totalSeconds = (bar.listeningTimeMs / 1_000L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    return TimelineDetailDto(
        resolution.apiValue,
        bar.period,
        bar.period,
        bar.period,
        totalSeconds,
        totalSeconds / 60,
        bar.sessionsCount,
    )
}

/**
 * Owns the screen state; the public setters and selectBar are the only writers besides the load
 * coroutine, and every write replaces the whole state with a copy.
 */
class TimelineViewModel(
    private val bookApi: BookApi,
    private val eventRepository: EventRepository,
    private val bookRepository: BookRepository
) : ViewModel() {

    /**
     * One counted slice of listening after the day filter has been applied, with the book's title
     * resolved; each becomes a single session in its bucket.
     */
    private data class TimelineProgressEntry(
        val bookId: Int,
        val title: String?,
        val timestampMs: Long,
        val durationMs: Long
    )

    /**
     * One open-to-close interval from the event replay, already clipped to the period start; its
     * title comes from event metadata and is used only when the book is not in the library.
     */
    private data class ReconstructedSegment(
        val bookId: Int,
        val fallbackTitle: String?,
        val timestampMs: Long,
        val durationMs: Long
    )

    private val _uiState = MutableStateFlow(TimelineUiState())
    val uiState: StateFlow<TimelineUiState> = _uiState

    /**
     * The running load, kept so a newer load can cancel it before it writes stale bars.
     */
    private var loadJob: Job? = null

    init {
        // The first load runs on construction with the default filters: the last 30 days by day.
        loadTimeline()
    }

    /**
     * Choosing the same period does nothing; a new period also resets the resolution to that
     * period's default, so any earlier resolution choice is dropped.
     */
    fun setPeriod(period: TimelinePeriod) {
        if (period == _uiState.value.selectedPeriod) return
        _uiState.value = _uiState.value.copy(
            detail = null,
            selectedBarIndex = null,
            selectedPeriod = period,
            selectedResolution = defaultResolutionForPeriod(period)
        )
        loadTimeline()
    }

    /**
     * Same pattern as setPeriod: an unchanged value is a no-op, otherwise the selection is cleared
     * and the data reloaded.
     */
    fun setResolution(resolution: TimelineResolution) {
        if (resolution == _uiState.value.selectedResolution) return
        _uiState.value = _uiState.value.copy(
            detail = null,
            selectedBarIndex = null,
            selectedResolution = resolution
        )
        loadTimeline()
    }

    fun setDayFilter(dayFilter: TimelineDayFilter) {
        if (dayFilter == _uiState.value.selectedDayFilter) return
        _uiState.value = _uiState.value.copy(
            detail = null,
            selectedBarIndex = null,
            selectedDayFilter = dayFilter
        )
        loadTimeline()
    }

    /**
     * Works only on bars already loaded and makes no network or database call.
     */
    fun selectBar(index: Int?) {
        _uiState.value = selectTimelineBar(_uiState.value, index)
    }

    fun loadTimeline() {
        // The filters are read before the launch, so the coroutine uses the values that were
        // current when this was called.
        val period = _uiState.value.selectedPeriod
        val resolution = _uiState.value.selectedResolution
        val dayFilter = _uiState.value.selectedDayFilter

        // Cancelling first keeps an older, slower load from overwriting the result of this one.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)

            try {
                // The dates are taken in the device's local zone, so "today" follows the user's
                // calendar rather than UTC.
                val todayDate = Clock.System.now()
                    .toLocalDateTime(TimeZone.currentSystemDefault())
                    .date
                val to = todayDate.toString()
                val from = timelineStartDate(period, todayDate)

                // A failed call becomes null through getOrNull, and a reply with no bars is
                // treated the same way, so either one triggers the local fallback.
                val remoteResponse = bookApi.getTimelineStats(
                    from = from,
                    to = to,
                    groupBy = resolution.apiValue,
                    dayFilter = dayFilter.apiValue,
                    weekdays = dayFilter.weekdays
                ).getOrNull()?.takeIf { it.bars.isNotEmpty() }

                // The local fallback returns null when it has no entries, which leads to the
                // empty-chart branch below.
                val response = remoteResponse
                    ?: buildLocalTimelineResponse(period, resolution, dayFilter, from, to)

                if (response != null) {
                    // A new result always clears the selection, since the old index may not exist
                    // in the new bars.
                    _uiState.value = _uiState.value.copy(
                        bars = response.bars,
                        summary = response.summary,
                        detail = response.detail,
                        selectedBarIndex = null,
                        isLoading = false,
                        error = null
                    )
                } else {
                    // When neither source has data the chart and its total are emptied rather than
                    // left showing old bars.
                    _uiState.value = _uiState.value.copy(
                        bars = emptyList(),
                        summary = null,
                        detail = null,
                        isLoading = false
                    )
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so a newer load can stop this one without it being
                // shown as an error.
                if (e is CancellationException) throw e
                Napier.e("Failed to load timeline", e, tag = "TimelineViewModel")
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = UserErrors.message(e)
                )
            }
        }
    }

    /**
     * Reuses the current filters; loadTimeline already clears the error at the start.
     */
    fun retry() {
        loadTimeline()
    }

    /**
     * Each local entry counts as one session, and its bar holds the summed durations of all
     * entries that share the same bucket label.
     */
    private suspend fun buildLocalTimelineResponse(
        period: TimelinePeriod,
        resolution: TimelineResolution,
        dayFilter: TimelineDayFilter,
        from: String?,
        to: String?
    ): TimelineStatsResponse? {
        val entries = getTimelineProgressEntries(period, dayFilter)
        if (entries.isEmpty()) return null

        // Sorting by the label string gives chronological order because all the label formats are
        // zero-padded and start with the year.
        val bars = entries
            .groupBy { entry -> timelineBucketForTimestamp(entry.timestampMs, resolution) }
            .map { (bucket, bucketEntries) ->
                TimelineBarDto(
                    period = bucket,
                    listeningTimeMs = bucketEntries.sumOf { it.durationMs },
                    sessionsCount = bucketEntries.size
                )
            }
            .sortedBy { it.period }

        if (bars.isEmpty()) return null

        // The summary's range falls back to the first and last bucket labels only when from or to
        // is null.
        val summary = TimelineSummaryDto(
            totalListeningTimeMs = bars.sumOf { it.listeningTimeMs },
            totalSessions = bars.sumOf { it.sessionsCount },
            from = from ?: bars.first().period,
            to = to ?: bars.last().period,
            groupBy = resolution.apiValue,
            dayFilter = dayFilter.apiValue,
            weekdays = dayFilter.weekdays
        )

        return TimelineStatsResponse(bars = bars, summary = summary)
    }

    /**
     * Any failure other than cancellation is logged and yields an empty list, so the caller treats
     * it as "no local data".
     */
    private suspend fun getTimelineProgressEntries(
        period: TimelinePeriod,
        dayFilter: TimelineDayFilter
    ): List<TimelineProgressEntry> {
        return try {
            // One clock reading serves as the query end and as the close time for any segment
            // still open, so both agree.
            val nowMs = PlatformTime.currentTimeMillis()
            // The cutoff is local midnight of the period's first day, matching timelineStartDate.
            val zone = TimeZone.currentSystemDefault()
            // For example, with days = 7 the cutoff is local midnight six days before today.
            val cutoffMs = if (period == TimelinePeriod.ALL_TIME) 0L else Instant.fromEpochMilliseconds(nowMs)
                .toLocalDateTime(zone).date.minus(period.days - 1, DateTimeUnit.DAY)
                .atStartOfDayIn(zone).toEpochMilliseconds()

            // Reconstruct listening segments from raw events.
            val rangeEvents = eventRepository.getEventsInRange(cutoffMs, nowMs)
            // An open event before the cutoff is looked up only when there are events in range, so
            // a session that spans the whole period with no events inside it is not counted.
            if (rangeEvents.isEmpty()) return emptyList()

            // An event before the cutoff may be the open half of a session spanning the boundary.
            val crossBoundaryEvent = if (cutoffMs > 0L) {
                // Segments opened by this event are clipped to the cutoff in emitSegment, so only
                // the time after the cutoff counts.
                eventRepository.getLastOpenPlaybackEventBefore(cutoffMs)
            } else {
                null
            }

            // If loading the books fails, the map is empty and titles fall back to the event
            // metadata.
            val booksById = bookRepository.getAllBooks().getOrNull().orEmpty()
                .associateBy { book -> book.id }

            // distinctBy guards against the boundary event also appearing in the range results;
            // sorting by time is needed because the replay assumes chronological order.
            val allEvents = (listOfNotNull(crossBoundaryEvent) + rangeEvents)
                .distinctBy { it.id }
                .sortedBy { it.timestampMs }

            // Grouping by device keeps a pause on one device from closing a session that is open
            // on another.
            allEvents
                .groupBy { it.deviceId }
                .flatMap { (_, deviceEvents) -> reconstructSegments(deviceEvents, cutoffMs, nowMs) }
                .mapNotNull { segment ->
                    val date = Instant.fromEpochMilliseconds(segment.timestampMs)
                        .toLocalDateTime(TimeZone.currentSystemDefault())
                        .date
                    // The filter uses the date of the clipped start, so a segment that crosses
                    // midnight counts wholly on the day it started.
                    if (!matchesDayFilter(date, dayFilter)) return@mapNotNull null
                    val book = booksById[segment.bookId]
                    // The library title wins over the metadata title, and both have their series
                    // prefix removed.
                    val title = book?.title?.let { it.removeSeriesPrefix(book.series) }
                        ?: segment.fallbackTitle
                    TimelineProgressEntry(
                        bookId = segment.bookId,
                        title = title,
                        timestampMs = segment.timestampMs,
                        durationMs = segment.durationMs
                    )
                }
                .sortedByDescending { it.timestampMs }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Napier.e("Failed to build local timeline fallback", e, tag = "TimelineViewModel")
            emptyList()
        }
    }

    /**
     * Replays raw events for a single device and emits playback segments clipped to
     * [periodStartMs]. Segments shorter than five seconds are dropped.
     */
    private fun reconstructSegments(
        events: List<ListeningEvent>,
        periodStartMs: Long,
        nowMs: Long
    ): List<ReconstructedSegment> {
        // Replay state machine: at most one pending open event at a time.
        val result = mutableListOf<ReconstructedSegment>()
        var openEvent: ListeningEvent? = null

        for (event in events) {
            when {
                event.eventType in OPEN_EVENT_TYPES -> {
                    // An open with no close before it is closed at the new open's time; the new
                    // event then becomes the pending one.
                    openEvent?.let { open ->
                        emitSegment(open, event.timestampMs, periodStartMs, isOrphaned = true)?.let { result.add(it) }
                    }
                    openEvent = event
                }
                event.eventType == EventType.CHAPTER_CHANGE && openEvent != null -> {
                    // A chapter change splits the segment: the part so far is emitted, and a new
                    // one opens at the change with its type rewritten to PLAY_RESUME and the book
                    // id taken from the change event.
                    emitSegment(openEvent!!, event.timestampMs, periodStartMs, isOrphaned = false)?.let { result.add(it) }
                    openEvent = event.copy(eventType = EventType.PLAY_RESUME)
                }
                event.eventType in CLOSE_EVENT_TYPES && openEvent != null -> {
                    emitSegment(openEvent!!, event.timestampMs, periodStartMs, isOrphaned = false)?.let { result.add(it) }
                    openEvent = null
                }
            }
        }

        // An open left unclosed at the end is counted up to now, so a session that is still
        // playing is included.
        openEvent?.let { open ->
            emitSegment(open, nowMs, periodStartMs, isOrphaned = true)?.let { result.add(it) }
        }

        // For example, an open at 0 ms and a close at 3_000 ms gives a 3 s segment, which is
        // dropped here.
        return result.filter { it.durationMs >= MIN_SEGMENT_MS }
    }

    /**
     * Returns null when clipping leaves no time; for example, an open ten minutes before the
     * cutoff with an end five minutes after it yields a five-minute segment starting at the
     * cutoff.
     */
    private fun emitSegment(
        open: ListeningEvent,
        endMs: Long,
        periodStartMs: Long,
        isOrphaned: Boolean
    ): ReconstructedSegment? {
        // Time before the period start is not counted.
        val startMs = maxOf(open.timestampMs, periodStartMs)
        if (endMs <= startMs) return null
        return ReconstructedSegment(
            bookId = open.bookId,
            fallbackTitle = open.metadata.fallbackTitle
                ?.let { it.removeSeriesPrefix(open.metadata.fallbackSeries) },
            timestampMs = startMs,
            durationMs = endMs - startMs
        )
    }

    /**
     * Matches on the local calendar day; WEEKDAY is Monday to Friday and WEEKEND is Saturday and
     * Sunday.
     */
    private fun matchesDayFilter(date: LocalDate, dayFilter: TimelineDayFilter): Boolean {
        return when (dayFilter) {
            TimelineDayFilter.ANY -> true
            TimelineDayFilter.WEEKDAY -> date.dayOfWeek in setOf(
                DayOfWeek.MONDAY,
                DayOfWeek.TUESDAY,
                DayOfWeek.WEDNESDAY,
                DayOfWeek.THURSDAY,
                DayOfWeek.FRIDAY
            )
            TimelineDayFilter.WEEKEND -> date.dayOfWeek in setOf(
                DayOfWeek.SATURDAY,
                DayOfWeek.SUNDAY
            )
        }
    }

    // Bucket labels: yyyy-MM-dd for days, ISO yyyy-Www for weeks, yyyy-MM for months, yyyy for years.

    private fun timelineBucketForTimestamp(timestampMs: Long, resolution: TimelineResolution): String {
        // Buckets by local date, so the same instant can fall on different days in different time
        // zones.
        val date = Instant.fromEpochMilliseconds(timestampMs)
            .toLocalDateTime(TimeZone.currentSystemDefault())
            .date
        return when (resolution) {
            TimelineResolution.DAY -> date.toString()
            TimelineResolution.WEEK -> formatWeekBucket(date)
            TimelineResolution.MONTH -> formatMonthBucket(date)
            TimelineResolution.YEAR -> date.year.toString()
        }
    }
    private fun formatMonthBucket(date: LocalDate): String {
        // The month ordinal is zero-based, so ordinal 2 becomes "03".
        return "${date.year}-${(date.month.ordinal + 1).toString().padStart(2, '0')}"
    }

    private fun formatWeekBucket(date: LocalDate): String {
        // The year comes from the week's Thursday, so days near New Year can carry the next or
        // previous year in their label.
        val isoYear = isoWeekYear(date)
        val isoWeek = isoWeekNumber(date)
        return "$isoYear-W${isoWeek.toString().padStart(2, '0')}"
    }

    /**
     * Counts whole weeks from the first Thursday of the Thursday's year; a Thursday 14 days after
     * that first Thursday gives 14 / 7 + 1 = week 3.
     */
    private fun isoWeekNumber(date: LocalDate): Int {
        val currentThursday = thursdayForWeek(date)
        val firstThursday = firstThursdayOfIsoYear(currentThursday.year)
        val daysBetween = absoluteDayNumber(currentThursday) - absoluteDayNumber(firstThursday)
        return (daysBetween / 7) + 1
    }

    private fun isoWeekYear(date: LocalDate): Int {
        return thursdayForWeek(date).year
    }

    private fun thursdayForWeek(date: LocalDate): LocalDate {
        // Moves to the Thursday of the Monday-to-Sunday week; a Sunday (7) moves back 3 days and a
        // Monday (1) moves forward 3 days.
        val offsetToThursday = 4 - isoDayNumber(date.dayOfWeek)
        return date.plus(offsetToThursday, DateTimeUnit.DAY)
    }

    private fun firstThursdayOfIsoYear(year: Int): LocalDate {
        // The week that contains 4 January is always ISO week 1, so its Thursday is week 1's
        // Thursday.
        val fourthOfJanuary = LocalDate(year, 1, 4)
        return thursdayForWeek(fourthOfJanuary)
    }

    private fun dayOfYear(date: LocalDate): Int {
        // Adds the lengths of the months before this one to the day of the month; for March in a
        // leap year that is 31 + 29 + day.
        val monthDays = listOf(31, if (isLeapYear(date.year)) 29 else 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
        return monthDays.take(date.month.ordinal).sum() + date.day
    }

    /**
     * Counts the days from year 1 by adding every earlier year's length; only differences between
     * two results are used, to count the days between two Thursdays.
     */
    private fun absoluteDayNumber(date: LocalDate): Int {
        var total = 0
        for (year in 1 until date.year) {
            total += if (isLeapYear(year)) 366 else 365
        }
        return total + dayOfYear(date)
    }

    private fun isLeapYear(year: Int): Boolean {
        // Gregorian rule: years divisible by 100 are leap years only when they are also divisible
        // by 400.
        return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0
    }

    /**
     * ISO numbering, Monday 1 through Sunday 7, which thursdayForWeek uses to find the offset to
     * Thursday.
     */
    private fun isoDayNumber(dayOfWeek: DayOfWeek): Int {
        return when (dayOfWeek) {
            DayOfWeek.MONDAY -> 1
            DayOfWeek.TUESDAY -> 2
            DayOfWeek.WEDNESDAY -> 3
            DayOfWeek.THURSDAY -> 4
            DayOfWeek.FRIDAY -> 5
            DayOfWeek.SATURDAY -> 6
            DayOfWeek.SUNDAY -> 7
        }
    }

    /**
     * Chooses a bar size that suits the length of the range; setPeriod applies it every time the
     * period changes.
     */
    private fun defaultResolutionForPeriod(period: TimelinePeriod): TimelineResolution {
        return when (period) {
            TimelinePeriod.LAST_7_DAYS -> TimelineResolution.DAY
            TimelinePeriod.LAST_30_DAYS -> TimelineResolution.DAY
            TimelinePeriod.LAST_3_MONTHS -> TimelineResolution.WEEK
            TimelinePeriod.LAST_12_MONTHS -> TimelineResolution.MONTH
            TimelinePeriod.ALL_TIME -> TimelineResolution.YEAR
        }
    }
}
