/*
 * Shows bookmarks and listening history as two tabs of one dialog, and also holds a separate
 * dialog for editing a bookmark. The dialog keeps only the selected tab. The lists, the loading
 * flags and every change belong to the caller, so it renders what it is given and reports taps
 * through callbacks. Row content for both lists comes from builder objects that take the list and
 * the callbacks and are invoked per index inside a LazyColumn. History is grouped into days once
 * per events list, and each day's label serves as both its header key and the value passed to
 * onDeleteDay.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.model.Bookmark
import com.draroren.librarian.ui.components.ComposableSingletonsPlayerHistoryDialogKt as Singletons
import com.draroren.librarian.domain.model.HistoryEventInfo
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.util.DateFormatter
import com.draroren.librarian.util.PlatformTime
import kotlinx.datetime.LocalDate

/**
 * The player's bookmarks and listening history, one tab each. Bookmarks can be jumped to, edited
 * and deleted, and [onAddBookmark] opens the create dialog; history events can be jumped to and
 * deleted one by one or by day (the day is passed as "Today", "Yesterday" or an ISO date).
 */
@Composable
fun PlayerHistoryDialog(
    bookmarks: List<Bookmark>,
    historyEvents: List<HistoryEventInfo>,
    isLoadingBookmarks: Boolean,
    isLoadingHistory: Boolean,
    playbackSpeed: Float,
    onDismiss: () -> Unit,
    onAddBookmark: () -> Unit,
    onEditBookmark: (Bookmark, String, String) -> Unit,
    onBookmarkSelected: (Bookmark) -> Unit,
    onDeleteBookmark: (Bookmark) -> Unit,
    onEventSelected: (HistoryEventInfo) -> Unit,
    onDeleteEvent: (String) -> Unit,
    onDeleteDay: (String) -> Unit,
) {
    // Tab 0 is bookmarks and tab 1 is history. remember keeps the choice across recompositions but
    // not after the dialog leaves composition, so a reopened dialog starts on bookmarks.
    var selectedTab by remember { mutableIntStateOf(0) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource("player_history_title"), modifier = Modifier.weight(1f))
                // The add button leaves opening the create dialog to the caller. The close button
                // calls onDismiss, the same as tapping outside.
                IconButton(onClick = onAddBookmark, content = Singletons.addBookmarkIcon)
                IconButton(onClick = onDismiss, content = Singletons.closeIcon)
            }
        },
        text = {
            Column {
                PrimaryTabRow(selectedTabIndex = selectedTab) {
                    Tab(selected = selectedTab == 0, onClick = { selectedTab = 0 }, text = { Text(stringResource("history_dialog_tab_bookmarks")) })
                    Tab(selected = selectedTab == 1, onClick = { selectedTab = 1 }, text = { Text(stringResource("history_dialog_tab_history")) })
                }
                // The fixed 360 dp height keeps the dialog the same size across tabs and list
                // states, and centres the spinner and the empty text.
                Box(Modifier.fillMaxWidth().height(360.dp), contentAlignment = Alignment.Center) {
                    when {
                        // The spinner shows only while loading with nothing to show yet, so
                        // existing bookmarks stay visible during a reload.
                        selectedTab == 0 && isLoadingBookmarks && bookmarks.isEmpty() -> CircularProgressIndicator()
                        selectedTab == 0 && bookmarks.isEmpty() -> Text(stringResource("history_dialog_no_bookmarks"))
                        selectedTab == 0 -> {
                            val rowContent = PlayerHistoryItemContent(bookmarks, playbackSpeed, onBookmarkSelected, onDeleteBookmark, onEditBookmark)
                            LazyColumn(Modifier.fillMaxSize()) {
                                // Keys prefer the bookmark's stringId and fall back to its id.
                                // LazyColumn keys must be unique within the list, so two bookmarks
                                // with the same key make it throw.
                                items(
                                    count = bookmarks.size,
                                    key = PlayerHistoryItemsKey({ it.stringId ?: it.id }, bookmarks),
                                    contentType = PlayerHistoryItemsContentType(PlayerHistoryItemsNullContentType, bookmarks),
                                ) { index -> rowContent(this, index) }
                            }
                        }
                        // Reached only when selectedTab is not 0, since every branch above tests
                        // for 0.
                        isLoadingHistory && historyEvents.isEmpty() -> CircularProgressIndicator()
                        historyEvents.isEmpty() -> Text(stringResource("history_dialog_no_history"))
                        else -> HistoryEventsList(historyEvents, onEventSelected, onDeleteEvent, onDeleteDay)
                    }
                }
            }
        },
        confirmButton = {},
    )
}

/**
 * History events, newest first, under one header per day; the header's delete button passes the
 * day's label ("Today", "Yesterday" or the ISO date) to [onDeleteDay].
 */
@Composable
fun HistoryEventsList(
    events: List<HistoryEventInfo>,
    onEventSelected: (HistoryEventInfo) -> Unit,
    onDeleteEvent: (String) -> Unit,
    onDeleteDay: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val anotherDevice = stringResource("history_dialog_another_device")
    val deleteEventCd = stringResource("history_dialog_delete_event_cd")
    // Recomputed only when events changes. Today is read at that moment, so labels are relative to
    // when the list was last replaced.
    val days = remember(events) {
        val today = DateFormatter.getLocalDate(PlatformTime.currentTimeMillis())
        // Sorting before groupBy matters because groupBy keeps groups in the order of their first
        // element. Days therefore come out newest first, and events are newest first within each
        // day. For example, an event from now, one from this morning and one from a week ago give
        // "Today" with two events, then that week-old ISO date with one.
        events.sortedByDescending { it.timestamp }.groupBy { event ->
            when (val date = DateFormatter.getLocalDate(event.timestamp)) {
                today -> "Today"
                // Yesterday is today's epoch day minus one, so month and year boundaries are left
                // to LocalDate.
                LocalDate.fromEpochDays(today.toEpochDays() - 1) -> "Yesterday"
                else -> date.toString()
            }
        }
    }
    LazyColumn(modifier.fillMaxWidth()) {
        days.forEach { (dayLabel, dayEvents) ->
            item(key = "day-$dayLabel") {
                Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // "Today" and "Yesterday" act only as keys and are swapped for localized
                    // strings here. Other days show the raw ISO date.
                    Text(
                        when (dayLabel) {
                            "Today" -> stringResource("history_dialog_today")
                            "Yesterday" -> stringResource("history_dialog_yesterday")
                            else -> dayLabel
                        },
                        style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.weight(1f),
                    )
                    // The callback receives the untranslated label, not the text shown in the
                    // header.
                    IconButton(onClick = { onDeleteDay(dayLabel) }, content = Singletons.deleteDayIcon)
                }
            }
            val rowContent = HistoryEventItemContent(dayEvents, onEventSelected, anotherDevice, onDeleteEvent, deleteEventCd)
            // These rows get no key, so LazyColumn identifies them by position.
            items(dayEvents.size) { index -> rowContent(this, index) }
        }
    }
}

/**
 * Title and note of a bookmark, for creating one and for editing it; [onSave] gets the title and
 * the note as typed.
 */
@Composable
internal fun BookmarkDialog(
    title: @Composable () -> Unit,
    initialTitle: String,
    initialNote: String,
    onSave: (String, String) -> Unit,
    onDismiss: () -> Unit,
) {
    // remember has no key, so initialTitle and initialNote are read only on first composition, and
    // later changes to them do not reset the fields.
    var bookmarkTitle by remember { mutableStateOf(initialTitle) }
    var note by remember { mutableStateOf(initialNote) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = title,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The title is kept to one line. The note field below has no such limit and grows
                // with its text.
                OutlinedTextField(
                    value = bookmarkTitle,
                    onValueChange = { bookmarkTitle = it },
                    label = Singletons.titleLabel,
                    placeholder = Singletons.titlePlaceholder,
                    singleLine = true,
                )
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    label = Singletons.noteLabel,
                    placeholder = Singletons.notePlaceholder,
                )
            }
        },
        confirmButton = { TextButton(onClick = { onSave(bookmarkTitle, note) }, content = Singletons.saveButtonText) },
        dismissButton = { TextButton(onClick = onDismiss, content = Singletons.cancelButtonText) },
    )
}
