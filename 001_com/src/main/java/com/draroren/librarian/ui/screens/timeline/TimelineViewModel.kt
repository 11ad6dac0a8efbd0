package com.draroren.librarian.ui.screens.timeline

import com.draroren.librarian.data.remote.dto.TimelineBarDto
import com.draroren.librarian.data.remote.dto.TimelineDetailDto
import com.draroren.librarian.domain.model.EventType
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus

internal val OPEN_EVENT_TYPES = setOf(EventType.PLAY_START, EventType.PLAY_RESUME, EventType.SESSION_START)

internal val CLOSE_EVENT_TYPES = setOf(EventType.PLAY_PAUSE, EventType.PLAY_STOP, EventType.SESSION_END)

internal fun timelineStartDate(period: TimelinePeriod, today: LocalDate): String =
    if (period == TimelinePeriod.ALL_TIME) {
        "1970-01-01"
    } else {
        // Subtracting days - 1 counts today as the first day: with days = 30, the start is today
        // minus 29 days.
        today.minus(period.days - 1, DateTimeUnit.DAY).toString()
    }

private const val MIN_SEGMENT_MS = 5_000L

internal fun selectTimelineBar(
    uiState: TimelineUiState,
    index: Int?,
): TimelineUiState {
    // A null or out-of-range index clears both the selection and the detail.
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
    // Truncates to whole seconds and caps at Int.MAX_VALUE so toInt cannot wrap; 90,500 ms gives
    // 90 seconds, 1 minute.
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
