/*
 * Renders the listening timeline from TimelineViewModel. Three chip rows set period, resolution
 * and day filter, followed by an optional summary line, loading and error items, one horizontal
 * bar per bucket, and a detail block for the selected bar. A chip tap calls the matching
 * view-model setter; each setter ignores a repeat of the current value and otherwise clears the
 * selection and reloads. A bar tap toggles that bar through selectBar. At DAY resolution the
 * detail block offers onOpenDay with the bar's period string. Bar widths are scaled against the
 * largest bar in the current list.
 */
package com.draroren.librarian.ui.screens.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.util.formatTwoLevelDuration
import com.draroren.librarian.ui.util.stringResource

/** Listening time per day/week/month/year as bars; a tapped bar shows its totals, a day's bar opens that day. */
@Composable
fun TimelineScreen(
    viewModel: TimelineViewModel,
    onBack: () -> Unit,
    onOpenDay: (String) -> Unit,
) {
    val uiState by viewModel.uiState.collectAsState()
    // The view model already starts a load in init; this runs once per view-model instance and, if
    // bars are still empty, cancels that load and starts a new one through loadTimeline.
    LaunchedEffect(viewModel) { if (uiState.bars.isEmpty()) viewModel.loadTimeline() }
    // Floored at 1 so the division below never divides by zero when there are no bars or all are
    // zero; with bars of 30 and 60 minutes, the first fills half the track.
    val maxMs = uiState.bars.maxOfOrNull { it.listeningTimeMs }?.coerceAtLeast(1L) ?: 1L

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(stringResource("timeline_title")) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource("back"))
                    }
                },
            )
        }
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(paddingValues),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The three rows share ChipRow; each enum supplies its own label text, and the
            // selected value comes from uiState.
            item { ChipRow(TimelinePeriod.entries, uiState.selectedPeriod, { it.label }, viewModel::setPeriod) }
            item { ChipRow(TimelineResolution.entries, uiState.selectedResolution, { it.label }, viewModel::setResolution) }
            item { ChipRow(TimelineDayFilter.entries, uiState.selectedDayFilter, { it.label }, viewModel::setDayFilter) }
            // Shown only when a response supplied a summary; the session total follows the
            // duration as a bare number.
            uiState.summary?.let { summary ->
                item {
                    Text(
                        "${formatTwoLevelDuration(summary.totalListeningTimeMs)} · ${summary.totalSessions}",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.padding(horizontal = 16.dp),
                    )
                }
            }
            // The spinner appears above the bars from the previous load, which stay visible until
            // new data replaces them.
            if (uiState.isLoading) item { CircularProgressIndicator(modifier = Modifier.padding(16.dp)) }
            uiState.error?.let { error ->
                item {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(error, color = MaterialTheme.colorScheme.error)
                        OutlinedButton(onClick = viewModel::retry) { Text(stringResource("retry")) }
                    }
                }
            }
            // Selection is by index; a new response resets selectedBarIndex to null, so a stale
            // index never points into a new list.
            itemsIndexed(uiState.bars) { index, bar ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { viewModel.selectBar(if (uiState.selectedBarIndex == index) null else index) }
                        .padding(horizontal = 16.dp, vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A fixed 96 dp width keeps every bar starting at the same x position,
                    // whatever the length of the period label.
                    Text(bar.period, style = MaterialTheme.typography.labelSmall, modifier = Modifier.width(96.dp))
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(16.dp),
                    ) {
                        // The fraction is between 0 and 1 because maxMs is the largest value in
                        // the list; the selected bar is drawn in tertiary instead of primary.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(bar.listeningTimeMs.toFloat() / maxMs)
                                .height(16.dp)
                                .background(
                                    if (uiState.selectedBarIndex == index) MaterialTheme.colorScheme.tertiary
                                    else MaterialTheme.colorScheme.primary
                                ),
                        )
                    }
                    Text(formatTwoLevelDuration(bar.listeningTimeMs), style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(start = 8.dp))
                }
            }
            // Filled either by selectTimelineBar when a bar is tapped or by the detail field of a
            // loaded response.
            uiState.detail?.let { detail ->
                item {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(detail.period, style = MaterialTheme.typography.titleSmall)
                        // Minutes are whole minutes, rounded down from the bar's seconds; the
                        // session count follows as a bare number.
                        Text("${detail.totalMinutes} min · ${detail.sessionCount}")
                        // A book with a null title shows an empty name before " · ".
                        detail.books.forEach { Text("${it.title.orEmpty()} · ${it.totalMinutes} min", style = MaterialTheme.typography.bodySmall) }
                        // Offered only at DAY resolution; local buckets at that resolution are
                        // yyyy-MM-dd dates, the same form DayTimelineScreen takes as its day
                        // argument.
                        if (uiState.selectedResolution == TimelineResolution.DAY) {
                            TextButton(onClick = { onOpenDay(detail.period) }) { Text(stringResource("timeline_open_day")) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lays out one FilterChip per value in a horizontal scrolling row; a chip counts as selected when
 * its value equals selected, and a tap passes that value to onSelect.
 */
@Composable
private fun <T> ChipRow(values: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(horizontal = 16.dp)) {
        items(values) { value ->
            FilterChip(selected = value == selected, onClick = { onSelect(value) }, label = { Text(label(value)) })
        }
    }
}
