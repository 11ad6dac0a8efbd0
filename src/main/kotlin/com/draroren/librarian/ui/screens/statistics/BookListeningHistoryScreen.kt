/*
 * Shows one book's listening history as a list of days, each with its date, time listened and
 * session count, under a summary line of total time and number of days. The screen composable
 * collects state from its view model and the app settings, starts loading for the given book, and
 * passes both to a stateless content composable that the previews call directly. The content shows
 * an empty message instead of the list only once loading has finished with no days.
 */
package com.draroren.librarian.ui.screens.statistics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.model.BookDailyListening
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.domain.settings.DateFormatPreference
import com.draroren.librarian.domain.settings.SettingsViewModel
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.theme.LibrarianTheme
import com.draroren.librarian.ui.util.formatTwoLevelDuration
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.util.UserDateTimeFormatter
import kotlinx.datetime.LocalDate
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun BookListeningHistoryScreen(
    bookId: Int,
    apiId: Int? = null,
    onBackClick: () -> Unit,
    viewModel: BookListeningHistoryViewModel = koinViewModel(),
    settingsViewModel: SettingsViewModel = koinInject(),
) {
    // collectAsState recomposes the screen on each new state emission, so loaded days appear
    // without further calls.
    val state by viewModel.state.collectAsState()
    val settings by settingsViewModel.settings.collectAsState()

    // Keyed on bookId and apiId, so load runs on first composition and again only when either
    // changes, not on every recomposition.
    LaunchedEffect(bookId, apiId) { viewModel.load(bookId, apiId) }

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(stringResource("book_listening_history_title")) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { paddingValues ->
        BookListeningHistoryContent(
            state = state,
            settings = settings,
            modifier = Modifier.fillMaxSize().padding(paddingValues),
        )
    }
}

@Composable
fun BookListeningHistoryContent(
    state: BookListeningHistoryState,
    settings: AppSettings,
    modifier: Modifier = Modifier,
) {
    // Both checks are needed. While isLoading is true, an empty list falls through to the
    // LazyColumn, so the empty message never flashes before data arrives.
    if (!state.isLoading && state.days.isEmpty()) {
        Text(
            text = stringResource("book_listening_history_empty"),
            modifier = modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Returning here keeps the LazyColumn from also being composed under the message.
        return
    }

    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The summary is the first lazy item, so it scrolls with the rows. It fills the format
        // string with state.totalMs run through formatTwoLevelDuration and days.size, e.g. 1 for a
        // single day.
        item {
            Text(
                text = stringResource(
                    "book_listening_history_summary_fmt",
                    formatTwoLevelDuration(state.totalMs),
                    state.days.size,
                ),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Rows are keyed by the date string. A LazyColumn requires unique keys, so days must hold
        // at most one entry per date.
        items(state.days, key = { it.date }) { day ->
            BookListeningHistoryItem(day, settings)
        }
    }
}

@Preview
@Composable
private fun BookListeningHistoryContentPreview() {
    LibrarianTheme {
        // Preview with a single day of 3_600_000 ms, one hour, in one session, dated with the
        // day-month-year preference.
        BookListeningHistoryContent(
            state = BookListeningHistoryState(
                isLoading = false,
                days = listOf(
                    BookDailyListening(
                        bookId = 1,
                        date = "2026-05-15",
                        totalTimeMs = 3_600_000L,
                        sessionCount = 1,
                    ),
                ),
            ),
            settings = AppSettings(dateFormatPreference = DateFormatPreference.DAY_MONTH_YEAR),
        )
    }
}

@Preview
@Composable
private fun BookListeningHistoryEmptyPreview() {
    LibrarianTheme {
        // Since isLoading is false and days is empty, this preview renders the empty message
        // rather than the list.
        BookListeningHistoryContent(
            state = BookListeningHistoryState(isLoading = false, days = emptyList()),
            settings = AppSettings(),
        )
    }
}

/** One day of the book's history: the date, time listened and number of sessions. */
@Composable
private fun BookListeningHistoryItem(day: BookDailyListening, settings: AppSettings) {
    // LocalDate.parse expects an ISO yyyy-MM-dd string. If parsing or formatting throws,
    // runCatching falls back to the stored date text, so a malformed date shows raw instead of
    // crashing the list.
    val date = runCatching { UserDateTimeFormatter.mediumDate(LocalDate.parse(day.date), settings) }.getOrDefault(day.date)
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(date, style = MaterialTheme.typography.bodyLarge)
        // The formatted duration and the bare session count are joined by a middle dot, with no
        // unit label on the count.
        Text("${formatTwoLevelDuration(day.totalTimeMs)} · ${day.sessionCount}", style = MaterialTheme.typography.bodyMedium)
    }
}
