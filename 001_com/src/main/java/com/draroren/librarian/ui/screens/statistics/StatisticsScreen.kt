package com.draroren.librarian.ui.screens.statistics

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.util.formatTwoLevelDuration
import com.draroren.librarian.ui.util.stringResource
import org.koin.compose.koinInject

/**
 * Listening totals, streaks, book counts and goal progress of the selected time range.
 * StatisticsViewModel is a Koin single, so the screen shares its state with the app shell.
 */
@Composable
fun StatisticsScreen(
    navController: NavController,
    viewModel: StatisticsViewModel = koinInject(),
) {
    val uiState by viewModel.uiState.collectAsState()
    // Both read the view model's current state, so they follow every uiState change.
    val chart = viewModel.listeningChart
    val books = viewModel.bookStats

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(stringResource("statistics_title")) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource("generic_back"))
                    }
                },
                actions = {
                    IconButton(onClick = viewModel::refresh) {
                        Icon(Icons.Default.Refresh, contentDescription = stringResource("book_browse_shared_refresh_cd"))
                    }
                },
            )
        }
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(paddingValues),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(horizontal = 16.dp)) {
                    items(TimeRange.entries) { range ->
                        FilterChip(
                            selected = uiState.selectedTimeRange == range,
                            onClick = { viewModel.setTimeRange(range) },
                            label = { Text(range.displayName) },
                        )
                    }
                }
            }
            uiState.error?.let { error ->
                item {
                    Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp))
                }
            }
            item {
                StatisticsCard(stringResource("statistics_listening_title")) {
                    StatisticsRow(stringResource("statistics_total_time"), chart.totalTime)
                    StatisticsRow(stringResource("statistics_average_daily"), chart.averageDaily)
                    // A streak row opens the calendar with its streaks marked: every streak, or the
                    // longest one by its length and end date.
                    StatisticsRow(stringResource("statistics_current_streak"), chart.currentStreak.toString()) {
                        navController.navigate(Screen.listeningCalendar(allStreaks = true))
                    }
                    StatisticsRow(stringResource("statistics_longest_streak"), chart.longestStreak.toString()) {
                        navController.navigate(Screen.listeningCalendar(chart.longestStreak, chart.longestStreakEndDate))
                    }
                }
            }
            item {
                StatisticsCard(stringResource("statistics_books_title")) {
                    StatisticsRow(stringResource("statistics_books_downloaded"), books.totalDownloaded.toString())
                    StatisticsRow(stringResource("statistics_books_started"), books.totalStarted.toString())
                    StatisticsRow(stringResource("statistics_books_finished"), books.totalFinished.toString())
                }
            }
            if (uiState.listeningGoals.isNotEmpty()) {
                item {
                    StatisticsCard(stringResource("statistics_goals_title")) {
                        uiState.listeningGoals.forEach { goal ->
                            StatisticsRow(goal.periodType, "${goal.progressMinutes} / ${goal.targetMinutes} min")
                            LinearProgressIndicator(
                                progress = { (goal.progressPercent / 100f).coerceIn(0f, 1f) },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                }
            }
            if (uiState.booksInProgress.isNotEmpty()) {
                item {
                    StatisticsCard(stringResource("statistics_in_progress_title")) {
                        uiState.booksInProgress.forEach { item ->
                            StatisticsRow(item.book.title, formatTwoLevelDuration(item.listeningDays.sumOf { it.listeningMs }))
                        }
                    }
                }
            }
            item {
                Column(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    OutlinedButton(onClick = { navController.navigate(Screen.Goals.route) }, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource("goals_title"))
                    }
                    OutlinedButton(onClick = { navController.navigate(Screen.listeningCalendar()) }, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource("listening_calendar"))
                    }
                    OutlinedButton(onClick = { navController.navigate(Screen.ActivityHistory.route) }, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource("activity_history_title"))
                    }
                    OutlinedButton(onClick = { navController.navigate(Screen.Timeline.route) }, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource("timeline_title"))
                    }
                    OutlinedButton(onClick = { navController.navigate(Screen.Badges.route) }, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource("badges_title"))
                    }
                }
            }
        }
    }
}

@Composable
private fun StatisticsCard(title: String, content: @Composable () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

@Composable
private fun StatisticsRow(label: String, value: String, onClick: (() -> Unit)? = null) {
    Row(
        modifier = Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(label, style = MaterialTheme.typography.bodyMedium)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

