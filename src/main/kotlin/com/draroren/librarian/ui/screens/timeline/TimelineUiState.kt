/*
 * Holds one immutable snapshot of the timeline screen: the chart bars, the totals, the detail for
 * the selected bar, the chosen period, resolution and day filter, and the loading and error flags.
 */
package com.draroren.librarian.ui.screens.timeline

import androidx.compose.runtime.Immutable
import com.draroren.librarian.data.remote.dto.TimelineBarDto
import com.draroren.librarian.data.remote.dto.TimelineDetailDto
import com.draroren.librarian.data.remote.dto.TimelineSummaryDto

@Immutable
data class TimelineUiState(
    val bars: List<TimelineBarDto> = emptyList(),
    val summary: TimelineSummaryDto? = null,
    val detail: TimelineDetailDto? = null,
    val selectedBarIndex: Int? = null,
    val selectedPeriod: TimelinePeriod = TimelinePeriod.LAST_30_DAYS,
    val selectedResolution: TimelineResolution = TimelineResolution.DAY,
    val selectedDayFilter: TimelineDayFilter = TimelineDayFilter.ANY,
    val isLoading: Boolean = false,
    val error: String? = null,
)
