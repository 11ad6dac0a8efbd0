/*
 * Renders the statistics page from the shared StatisticsViewModel: its uiState, derived chart and
 * book summaries, server statistics, per-backend statistics, goals and books in progress. Opening
 * the screen calls refresh once, and the refresh button calls it again. Choosing a time range goes
 * through setTimeRange and comes back as a new uiState. The book-stage filter lives only in this
 * screen, so it starts at STARTED whenever the screen enters composition. StatisticsCard and
 * StatisticsRow give every section the same layout. ListeningBarChart draws the daily bars and
 * lets the user pick a day by touching them.
 */
package com.draroren.librarian.ui.screens.statistics

import androidx.compose.foundation.clickable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.domain.backend.BackendListeningStatMetric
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
    // Every value the screen derives is recomputed when this state changes, including the chart
    // and book summaries below.
    val uiState by viewModel.uiState.collectAsState()
    // Both are derived from the view model's current state, so they are read again with every uiState change.
    val chart = remember(uiState) { viewModel.listeningChart }
    val books = remember(uiState) { viewModel.bookStats }
    // Null until the view model has server totals, and the server card is hidden until then.
    val serverStats by viewModel.serverStats.collectAsState()
    val dailyServerStats by viewModel.dailyServerStats.collectAsState()
    // Pairs a backend name with its stat entries; one card is drawn for each pair.
    val backendStats by viewModel.backendStats.collectAsState()
    // Kept as a MutableState object rather than delegated, because the same state is handed to
    // BookStatsItem as selectedFilter.
    val bookFilter = remember { mutableStateOf(BookStatsFilter.STARTED) }
    // The view model outlives the screen, so listening since the last visit is read in on each visit.
    LaunchedEffect(viewModel) { viewModel.refresh() }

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
                        // Calls the same refresh that runs when the screen opens.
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
                    // One chip per TimeRange value. The selected chip is read back from uiState,
                    // so it changes only once the view model has stored the new range.
                    items(TimeRange.entries) { range ->
                        FilterChip(
                            selected = uiState.selectedTimeRange == range,
                            onClick = { viewModel.setTimeRange(range) },
                            label = { Text(range.displayName) },
                        )
                    }
                }
            }
            // The error line appears above the cards only while uiState carries a message.
            uiState.error?.let { error ->
                item {
                    Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp))
                }
            }
            item {
                // The chart values arrive as display strings, so they are shown without further
                // formatting.
                StatisticsCard(stringResource("statistics_listening_title")) {
                    StatisticsRow(stringResource("statistics_total_time"), chart.totalTime)
                    StatisticsRow(stringResource("statistics_average_daily"), chart.averageDaily)
                    // A streak row opens the calendar with its streaks marked: every streak, or the
                    // longest one by its length and end date.
                    StatisticsRow(stringResource("statistics_current_streak"), chart.currentStreak.toString()) {
                        // allStreaks = true makes the calendar highlight every streak range it
                        // holds.
                        navController.navigate(Screen.listeningCalendar(allStreaks = true))
                    }
                    StatisticsRow(stringResource("statistics_longest_streak"), chart.longestStreak.toString()) {
                        // Passes the longest streak's length and end date, so the calendar marks
                        // that one streak.
                        navController.navigate(Screen.listeningCalendar(chart.longestStreak, chart.longestStreakEndDate))
                    }
                    // The guard matters, because ListeningBarChart takes the maximum of its
                    // points, and maxOf throws on an empty list.
                    if (chart.dailyData.isNotEmpty()) ListeningBarChart(chart.dailyData)
                }
            }
            item {
                StatisticsCard(stringResource("statistics_books_title")) {
                    // These counts come from bookStats and are independent of the filter chips
                    // below.
                    StatisticsRow(stringResource("statistics_books_downloaded"), books.totalDownloaded.toString())
                    StatisticsRow(stringResource("statistics_books_started"), books.totalStarted.toString())
                    StatisticsRow(stringResource("statistics_books_finished"), books.totalFinished.toString())
                }
            }
            // The books behind each count, by the chosen stage.
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(horizontal = 16.dp)) {
                    // One chip per BookStatsFilter value. Tapping a chip only changes local state,
                    // so no reload happens.
                    items(BookStatsFilter.entries) { filter ->
                        FilterChip(
                            selected = bookFilter.value == filter,
                            onClick = { bookFilter.value = filter },
                            label = {
                                Text(
                                    when (filter) {
                                        // The chip labels use the same strings as the count rows
                                        // above, so each chip lines up with its count.
                                        BookStatsFilter.DOWNLOADED -> stringResource("statistics_books_downloaded")
                                        BookStatsFilter.STARTED -> stringResource("statistics_books_started")
                                        BookStatsFilter.FINISHED -> stringResource("statistics_books_finished")
                                    }
                                )
                            },
                        )
                    }
                }
            }
            // Read while the lazy list content is built, so switching the filter rebuilds the book
            // rows below.
            val filteredBooks = when (bookFilter.value) {
                BookStatsFilter.DOWNLOADED -> uiState.downloadedBooksList
                BookStatsFilter.STARTED -> uiState.startedBooksList
                BookStatsFilter.FINISHED -> uiState.finishedBooksList
            }
            // Rows are keyed by book id, so one list must not repeat an id; the item receives the
            // whole list and its index.
            items(filteredBooks.size, key = { filteredBooks[it].id }) { index ->
                BookStatsItem(
                    filteredBooks,
                    index,
                    onBookClick = { book -> navController.navigate(Screen.bookDetails(localId = book.id)) },
                    onPlayBook = { book -> navController.navigate(Screen.player(book.id)) },
                    selectedFilter = bookFilter,
                )
            }
            // Shown only once serverStats is non-null.
            serverStats?.let { server ->
                item {
                    StatisticsCard(stringResource("stats_overview_title")) {
                        StatisticsRow(stringResource("statistics_total_time"), formatTwoLevelDuration(server.totalListeningTimeMs))
                        StatisticsRow(stringResource("statistics_books_started"), server.booksStarted.toString())
                        StatisticsRow(stringResource("statistics_books_finished"), server.booksFinished.toString())
                        StatisticsRow(stringResource("statistics_current_streak"), server.currentStreak.toString())
                        StatisticsRow(stringResource("statistics_longest_streak"), server.longestStreak.toString())
                    }
                }
            }
            // Shown only when the daily list has entries; days appear in the order the view model
            // supplies.
            dailyServerStats?.dailyStats?.takeIf { it.isNotEmpty() }?.let { days ->
                item {
                    StatisticsCard(stringResource("stats_daily_listening_title")) {
                        days.forEach { day -> StatisticsRow(day.date, formatTwoLevelDuration(day.listeningTimeMs)) }
                    }
                }
            }
            // One card per connected backend that reports listening stats (Audiobookshelf).
            backendStats.forEach { (name, stats) ->
                item {
                    // The card title is formatted with the backend's name.
                    StatisticsCard(stringResource("statistics_backend_title", name)) {
                        // The when covers every BackendListeningStatMetric, so a new metric will
                        // not compile until it gets a row here. The three time metrics are shown
                        // as durations and the play count as a plain number.
                        stats.entries.forEach { stat ->
                            when (stat.metric) {
                                BackendListeningStatMetric.TOTAL_LISTENING_TIME ->
                                    StatisticsRow(stringResource("statistics_total_time"), formatTwoLevelDuration(stat.value))
                                BackendListeningStatMetric.TODAY_LISTENING_TIME ->
                                    StatisticsRow(stringResource("history_dialog_today"), formatTwoLevelDuration(stat.value))
                                BackendListeningStatMetric.RECENT_ACTIVITY_TIME ->
                                    StatisticsRow(stringResource("statistics_recent_activity"), formatTwoLevelDuration(stat.value))
                                BackendListeningStatMetric.PLAY_COUNT ->
                                    StatisticsRow(stringResource("statistics_play_count"), stat.value.toString())
                            }
                        }
                    }
                }
            }
            // The goals card is skipped entirely when no goals exist.
            if (uiState.listeningGoals.isNotEmpty()) {
                item {
                    StatisticsCard(stringResource("statistics_goals_title")) {
                        // A percent of 150 gives 1.5 and is clamped to a full bar, and a negative
                        // percent gives an empty bar; the label shows progress over target in
                        // minutes.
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
            // Each book's time is the sum of listeningMs over all of its listening days.
            if (uiState.booksInProgress.isNotEmpty()) {
                item {
                    StatisticsCard(stringResource("statistics_in_progress_title")) {
                        uiState.booksInProgress.forEach { item ->
                            StatisticsRow(item.book.title, formatTwoLevelDuration(item.listeningDays.sumOf { it.listeningMs }))
                        }
                    }
                }
            }
            // Fixed navigation buttons at the end of the list.
            item {
                Column(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    OutlinedButton(onClick = { navController.navigate(Screen.Goals.route) }, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource("goals_title"))
                    }
                    // Opens the calendar without streak arguments.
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

/**
 * Wraps a titled section in a full-width card. The content is invoked inside the Column, so its
 * rows stack with 6 dp between them.
 */
@Composable
private fun StatisticsCard(title: String, content: @Composable () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

/**
 * One bar per day of the selected range, oldest on the left; pressing or dragging over the bars
 * shows that day's time.
 */
@Composable
private fun ListeningBarChart(points: List<DailyChartPoint>) {
    // Dates sort as strings, oldest first, so the leftmost bar is the earliest day.
    val days = remember(points) { points.sortedBy { it.date } }
    // Starts on the newest day. It is reset whenever the day list changes, so a stale index is
    // never kept. An empty list gives -1, which selects nothing.
    var selected by remember(days) { mutableStateOf(days.lastIndex) }
    val barColor = MaterialTheme.colorScheme.primary
    val selectedColor = MaterialTheme.colorScheme.tertiary
    // The selected day's date and time are shown above the bars, and nothing is shown when the
    // index is out of range.
    days.getOrNull(selected)?.let { StatisticsRow(it.date, it.formattedTime) }
    // A bar takes at most a seventh of the width, so a few days don't fill the whole chart.
    Canvas(
        modifier = Modifier.fillMaxWidth().height(96.dp).pointerInput(days) {
            // The gesture area is limited to the width the bars actually use. On a 700 px canvas,
            // 3 days give slots of 100 px, so only the first 300 px respond.
            selectIndexOnGesture(days, 0f, size.width.toFloat() / days.size.coerceAtLeast(7) * days.size) { selected = it }
        }
    ) {
        // The floor of 1 prevents division by zero when every day is 0.
        val maxMs = days.maxOf { it.timeMs }.coerceAtLeast(1L)
        // At least seven slots are used, so a single day takes a seventh of the width rather than
        // all of it.
        val slot = size.width / days.size.coerceAtLeast(7)
        days.forEachIndexed { index, point ->
            val barHeight = size.height * point.timeMs / maxMs
            // Each bar fills the middle 70% of its slot, with 15% on either side. Height is
            // proportional to the maximum, so 30 minutes against a 60-minute maximum draws at half
            // height.
            drawRect(
                color = if (index == selected) selectedColor else barColor,
                topLeft = Offset(index * slot + slot * 0.15f, size.height - barHeight),
                size = Size(slot * 0.7f, barHeight),
            )
        }
    }
}

/**
 * Label on the left and value on the right. The row becomes clickable only when onClick is given,
 * so plain rows get no click feedback.
 */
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

