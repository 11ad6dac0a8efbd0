/*
 * Wraps a StatisticsViewModel as a single-argument callback that sets its time range.
 */
package com.draroren.librarian.ui.screens.statistics

/**
 * Delegates to [StatisticsViewModel.setTimeRange].
 */
private class TimeRangeSetter(
    private val viewModel: StatisticsViewModel,
) : (TimeRange) -> Unit {
    override fun invoke(timeRange: TimeRange) = viewModel.setTimeRange(timeRange)
}
