/*
 * Renders recent listening activity as a scrolling list of titled groups, each holding per-book
 * summaries that expand on tap to show individual events. Data comes from ProfileViewModel's
 * uiState, and expansion is flipped through the view model, so the list redraws from the new
 * state. Pressing play on an event stores a pending playback locally. While that value is non-null
 * a confirmation dialog is shown. Confirming clears it and navigates to the player at the event's
 * saved position; dismissing or cancelling only clears it.
 */
package com.draroren.librarian.ui.screens.statistics

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.screens.profile.BookDailySummary
import com.draroren.librarian.ui.screens.profile.ProfileActivity
import com.draroren.librarian.ui.screens.profile.ProfileViewModel
import com.draroren.librarian.ui.util.stringResource

import org.koin.compose.viewmodel.koinViewModel

/**
 * Screen entry point; the view model defaults to the Koin-provided instance, so callers normally
 * pass only the NavController.
 */
@Composable
fun ActivityHistoryScreen(
    navController: NavController,
    profileViewModel: ProfileViewModel = koinViewModel()
) {
    // Collecting the StateFlow as Compose state makes every new uiState emission recompose the
    // group list below.
    val uiState by profileViewModel.uiState.collectAsState()
    // Held with remember rather than in the view model, so a pending confirmation lives only as
    // long as this composition.
    var pendingPlayback by remember { mutableStateOf<PendingActivityPlayback?>(null) }

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = navController::popBackStack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource("generic_back")
                        )
                    }
                }
            )
        }
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Each group emits one header item followed by its books, so headers and rows share
            // one flat LazyColumn rather than nested lists.
            uiState.recentActivityGroups.forEach { group ->
                item {
                    Text(
                        text = group.title,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(horizontal = 16.dp)
                    )
                }
                // The key joins group title and book id, so the same book appearing under two
                // different groups still gets distinct keys, which LazyColumn requires to be
                // unique.
                items(group.books, key = { book -> "${group.title}_${book.bookId}" }) { book ->
                    ActivityHistoryBook(
                        book = book,
                        expanded = book.isExpanded,
                        onToggle = { profileViewModel.toggleBookGroup(group.title, book.bookId) },
                        onPlay = { activity ->
                            val localBookId = book.localBookId
                            if (localBookId != null) {
                                // Only books with a local id can be resumed; when localBookId is
                                // null the tap leaves pendingPlayback unchanged and no dialog
                                // appears.
                                pendingPlayback = PendingActivityPlayback(
                                    bookId = localBookId,
                                    positionMs = activity.positionMs,
                                    bookTitle = activity.bookTitle
                                )
                            }
                        }
                    )
                }
            }
        }
    }

    // The playback is captured in the let block, so navigation uses the values that opened the
    // dialog even though the state is set to null first.
    pendingPlayback?.let { playback ->
        AlertDialog(
            onDismissRequest = { pendingPlayback = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingPlayback = null
                    navController.navigate(Screen.player(playback.bookId, playback.positionMs))
                }) {
                    Text(stringResource("stats_resume_session_confirm"))
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingPlayback = null }) {
                    Text(stringResource("stats_resume_session_cancel"))
                }
            },
            title = { },
            text = { Text(stringResource("stats_resume_session_message", playback.bookTitle)) }
        )
    }
}

/**
 * Stateless row: expansion state and both callbacks come from the caller, so tapping anywhere in
 * the column only reports a toggle request.
 */
@Composable
private fun ActivityHistoryBook(
    book: BookDailySummary,
    expanded: Boolean,
    onToggle: () -> Unit,
    onPlay: (ProfileActivity) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onToggle)
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(text = book.bookTitle, fontWeight = FontWeight.Medium)
        Text(
            text = formatActivityDuration(book.totalDurationMs),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Collapsed books show just title and total duration; events are listed only when the view
        // model marks the book expanded.
        if (expanded) {
            book.events.forEach { activity ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Leave room for the play button at the end of the row
                    Text(
                        text = activity.details,
                        modifier = Modifier.weight(1f)
                    )
                    // The play button is offered only for books flagged as locally available; the
                    // caller still separately requires a non-null local id before acting.
                    if (book.isAvailableLocally) {
                        IconButton(onClick = { onPlay(activity) }) {
                            Icon(
                                imageVector = Icons.Default.PlayArrow,
                                contentDescription = stringResource("stats_resume_session_confirm")
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Integer division truncates to whole minutes: 5,430,000 ms is 90 minutes, giving "1h 30m", while
 * 59,999 ms is 0 minutes, giving "0m".
 */
private fun formatActivityDuration(durationMs: Long): String {
    val totalMinutes = durationMs / 60_000
    return if (totalMinutes >= 60) {
        "${totalMinutes / 60}h ${totalMinutes % 60}m"
    } else {
        "${totalMinutes}m"
    }
}
