/*
 * Converts statistics screen state to and from StatisticsSnapshot; restoring copies the saved
 * fields onto an existing state and leaves its other fields untouched.
 */
@file:JvmName("StatisticsSnapshotKt")

package com.draroren.librarian.ui.screens.statistics

fun StatisticsUiState.toSnapshot(savedAtMs: Long): StatisticsSnapshot {
    return StatisticsSnapshot(
        savedAtMs = savedAtMs,
        selectedTimeRange = selectedTimeRange,
        readingStats = readingStats,
        dailyListening = dailyListening,
        recentSessions = recentSessions.takeLast(StatisticsSnapshot.MAX_RECENT_SESSIONS),
        booksInProgress = booksInProgress,
        listeningGoals = listeningGoals
    )
}

fun StatisticsUiState.withSnapshot(snapshot: StatisticsSnapshot): StatisticsUiState {
    return copy(
        readingStats = snapshot.readingStats,
        dailyListening = snapshot.dailyListening,
        recentSessions = snapshot.recentSessions,
        booksInProgress = snapshot.booksInProgress,
        listeningGoals = snapshot.listeningGoals,
        isLoading = false,
        selectedTimeRange = snapshot.selectedTimeRange
    )
}
