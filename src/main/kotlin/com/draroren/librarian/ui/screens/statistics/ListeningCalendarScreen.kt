/*
 * Draws one month grid per calendar month from the first listening date, or from the current month
 * when none is known, through the current month. Each grid reads its day totals from the shared
 * StatisticsViewModel. A month asks the view model for its data only when its LazyColumn item is
 * first composed, so months load as they scroll into view and redraw when calendarMonths changes.
 * Cell dates are built as the month key plus a zero-padded day, and they must match the date
 * strings in the loaded rows and in the streak ranges. Tapping a day with listening sets
 * selectedDate, which opens a dialog and starts loading that day's books and hours.
 */
package com.draroren.librarian.ui.screens.statistics

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.util.formatTwoLevelDuration
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.util.PlatformTime
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.number
import kotlinx.datetime.toLocalDateTime
import org.koin.compose.koinInject

/**
 * Month calendars from the first listening day to today, newest first. Days with listening are
 * tinted; days of the highlighted streak (the one ending on [endDate] over [streakDays] days, or
 * all streaks when [allStreaks]) are marked. A tapped day shows its books and hours.
 */
@Composable
fun ListeningCalendarScreen(
    navController: NavController,
    streakDays: Int? = null,
    endDate: String? = null,
    allStreaks: Boolean = false,
    viewModel: StatisticsViewModel = koinInject(),
) {
    // Maps a month key to that month's daily rows; a month has no entry until loadCalendarMonth
    // has filled it.
    val months by viewModel.calendarMonths.collectAsState()
    // These ranges are used only when allStreaks is set.
    val streaks by viewModel.streakRanges.collectAsState()
    val firstDate by viewModel.firstListeningDate.collectAsState()
    val dayHours by viewModel.calendarDayHours.collectAsState()
    val dayBooks by viewModel.calendarDayBooks.collectAsState()
    // Null means no dialog is shown; it is set only by tapping a day that has listening.
    var selectedDate by remember { mutableStateOf<String?>(null) }

    // Computed on every recomposition from the system clock and default time zone, so the current
    // month is always included; month.number is 1 to 12.
    val today = Instant.fromEpochMilliseconds(PlatformTime.currentTimeMillis()).toLocalDateTime(TimeZone.currentSystemDefault()).date
    // Not remembered, so the month list is rebuilt on each recomposition and follows firstDate as
    // soon as it arrives.
    val calendar = calendarMonthsBetween(firstDate ?: calendarMonthKey(today.year, today.month.number), today.year, today.month.number)
    // allStreaks takes precedence over streakDays and endDate. A single streak is highlighted only
    // when both of those values are present, and otherwise nothing is marked.
    val highlighted = when {
        allStreaks -> streaks
        streakDays != null && endDate != null -> listOf(streakRangeEndingOn(endDate, streakDays))
        else -> emptyList()
    }

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(stringResource("listening_calendar")) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource("listening_calendar_back_cd"))
                    }
                },
            )
        }
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(paddingValues),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The month key is unique per month, so it serves both as the list key and as the key
            // of the load effect, which runs once per month while its item stays composed.
            items(calendar, key = { it.key }) { month ->
                LaunchedEffect(month.key) { viewModel.loadCalendarMonth(month.year, month.month) }
                // Turns the month's rows into a date-to-milliseconds lookup; for a month that has
                // not loaded yet this is empty and every day draws untinted.
                val listened = months[month.key].orEmpty().associate { it.date to it.totalTimeMs }
                Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                    Text(month.displayName, style = MaterialTheme.typography.titleMedium)
                    // Each week row holds day numbers, and 0 marks a padding cell outside the
                    // month.
                    month.calendarRows.forEach { week ->
                        Row(modifier = Modifier.fillMaxWidth()) {
                            week.forEach { day ->
                                val date = if (day == 0) null else "${month.key}-${day.toString().padStart(2, '0')}"
                                // Padding cells and days without a row both give 0. Day 7 becomes
                                // the month key plus "-07", matching zero-padded dates in the
                                // rows.
                                val ms = date?.let { listened[it] } ?: 0L
                                // A day counts as in a streak if any highlighted range contains
                                // its date string; padding cells never do.
                                val inStreak = date != null && highlighted.any { date in it }
                                // Weight gives all cells of a week equal width, and the aspect
                                // ratio makes them square. Only days with listening time are
                                // clickable, so empty days and padding cells open no dialog.
                                Box(
                                    modifier = Modifier
                                        .weight(1f)
                                        .aspectRatio(1f)
                                        .padding(2.dp)
                                        .background(
                                            when {
                                                // The streak colour overrides the listening tint, so
                                                // a streak day shows the streak colour regardless of
                                                // its time.
                                                inStreak -> MaterialTheme.colorScheme.tertiary
                                                ms > 0 -> MaterialTheme.colorScheme.primaryContainer
                                                else -> MaterialTheme.colorScheme.surface
                                            }
                                        )
                                        .clickable(enabled = ms > 0) { selectedDate = date },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // Padding cells stay blank but still take up their slot, which
                                    // keeps the weekday columns aligned.
                                    if (day != 0) Text("$day", style = MaterialTheme.typography.labelSmall)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog sits outside the LazyColumn, and its load effect is keyed on the date, so each
    // newly selected date is fetched once; until that fetch fills the maps the dialog shows only
    // the title.
    selectedDate?.let { date ->
        LaunchedEffect(date) { viewModel.loadCalendarDay(date) }
        AlertDialog(
            onDismissRequest = { selectedDate = null },
            title = { Text(date) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // One line per book that day, with the book's listening time.
                    dayBooks[date].orEmpty().forEach { book ->
                        Text("${book.title} · ${formatTwoLevelDuration(book.listeningMs)}")
                    }
                    // Sorting the hour map lists hours in ascending order, and hour 9 is shown as
                    // "09:00".
                    dayHours[date].orEmpty().toSortedMap().forEach { (hour, ms) ->
                        Text("${hour.toString().padStart(2, '0')}:00 · ${formatTwoLevelDuration(ms)}", style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
            confirmButton = { TextButton(onClick = { selectedDate = null }) { Text(stringResource("listening_calendar_close")) } },
        )
    }
}
