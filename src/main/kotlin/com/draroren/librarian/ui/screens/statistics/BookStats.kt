/*
 * Book counts for the downloaded, started and finished stages, plus a completion rate and average
 * completion days.
 */
package com.draroren.librarian.ui.screens.statistics

data class BookStats(
    val totalDownloaded: Int,
    val totalStarted: Int,
    val totalFinished: Int,
    val completionRate: Float,
    val averageCompletionDays: Float
)
