/*
 * Shows one day's listening from DayTimelineViewModel: a header with total time, book count and
 * session count, then one tappable row per segment. The screen turns the route argument into a day
 * string and asks the view model to load that day whenever the string changes. It then draws
 * whatever uiState holds. The spinner, the error with its retry button and the segment rows are
 * separate list items, so they can appear together. Tapping a row toggles it as the selected
 * segment through selectSegment.
 */
package com.draroren.librarian.ui.screens.timeline

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.model.ListeningSegment
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.util.formatTwoLevelDuration
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.util.PlatformTime
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * One day's listening segments in time order. A blank [dayPeriodName] (the no-argument route)
 * opens today.
 */
@Composable
fun DayTimelineScreen(
    dayPeriodName: String,
    viewModel: DayTimelineViewModel,
    onBack: () -> Unit,
) {
    val uiState by viewModel.uiState.collectAsState()
    // Recomputed on every recomposition from the local clock, in LocalDate's yyyy-MM-dd form; if
    // the screen stays open past midnight, the next recomposition gives a new day and the effect
    // below reloads.
    val day = dayPeriodName.ifBlank {
        Instant.fromEpochMilliseconds(PlatformTime.currentTimeMillis())
            .toLocalDateTime(TimeZone.currentSystemDefault()).date.toString()
    }
    // Keyed on the day string, so ordinary recompositions do not reload the same day.
    LaunchedEffect(day) { viewModel.loadDay(day) }

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(uiState.dateLabel.ifBlank { day }) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource("back"))
                    }
                },
            )
        }
    ) { paddingValues ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            item {
                // The book and session counts are shown as bare numbers after the duration, joined
                // by " · ".
                Text(
                    "${formatTwoLevelDuration(uiState.totalListeningMs)} · ${uiState.bookCount} · ${uiState.sessionCount}",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(16.dp),
                )
            }
            // The spinner is added above any segments already loaded rather than replacing them.
            if (uiState.isLoading) item { CircularProgressIndicator(modifier = Modifier.padding(16.dp)) }
            uiState.error?.let { error ->
                item {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(error, color = MaterialTheme.colorScheme.error)
                        // Retries the same resolved day, so a blank route retries today.
                        OutlinedButton(onClick = { viewModel.retry(day) }) { Text(stringResource("retry")) }
                    }
                }
            }
            // Not keyed, so rows are matched by position when the list changes.
            items(uiState.segments) { segment ->
                SegmentRow(segment, segment == uiState.selectedSegment) {
                    // Tapping the row that is already selected passes null and clears the
                    // selection; rows are matched by ==.
                    viewModel.selectSegment(if (segment == uiState.selectedSegment) null else segment)
                }
            }
        }
    }
}

/** Book, chapter, clock times and length of one segment; selected rows are highlighted. */
@Composable
internal fun SegmentRow(segment: ListeningSegment, isSelected: Boolean, onClick: () -> Unit) {
    // Times use the device's current zone; LocalTime's ISO text gives "09:05" and adds seconds
    // only when they are non-zero, as in "09:05:30".
    val zone = TimeZone.currentSystemDefault()
    val start = Instant.fromEpochMilliseconds(segment.startMs).toLocalDateTime(zone).time
    val end = Instant.fromEpochMilliseconds(segment.endMs).toLocalDateTime(zone).time
    // A null chapterName is dropped from the supporting line, and the length is endMs minus
    // startMs.
    ListItem(
        headlineContent = { Text(segment.bookTitle) },
        supportingContent = {
            Text(listOfNotNull(segment.chapterName, "$start – $end", formatTwoLevelDuration(segment.endMs - segment.startMs)).joinToString(" · "))
        },
        colors = if (isSelected) ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.secondaryContainer) else ListItemDefaults.colors(),
        modifier = Modifier.clickable(onClick = onClick),
    )
}
