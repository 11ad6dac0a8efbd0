package com.draroren.librarian.ui.screens.statistics

import androidx.compose.runtime.Immutable

/**
 * Immutable snapshot of the listening chart data for the Statistics screen.
 */
@Immutable
data class ListeningChart(
    val totalTime: String,
    val averageDaily: String,
    val longestStreak: Int,
    val longestStreakEndDate: String? = null,
    val currentStreak: Int,
    val dailyData: List<DailyChartPoint>
)
