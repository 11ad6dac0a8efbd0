/*
 * Renders a read-only log of sent and received messages and recommendations, switched between the
 * two directions by a pair of tabs. HistoryScreen collects the ViewModel's state and hands it,
 * with the select and refresh actions, to HistoryContent, which draws the tabs, an error line, and
 * a pull-to-refresh list. Each list entry goes to HistoryRow, which builds a headline, a to/from
 * line, the body, any reaction and reply, and a timestamp. Tapping a row calls onOpenBook only for
 * a recommendation that carries a book id.
 */
package com.draroren.librarian.ui.screens.messages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.community.HistoryDirection
import com.draroren.librarian.domain.community.HistoryEntry
import com.draroren.librarian.domain.community.HistoryKind
import com.draroren.librarian.domain.community.RecommendationReaction
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.notifications.reactionLabelKey
import com.draroren.librarian.ui.util.PullToRefreshWrapper
import com.draroren.librarian.ui.util.getString
import com.draroren.librarian.ui.util.stringResource
import org.koin.compose.koinInject

/**
 * History of sent / received messages and recommendations, as a read-only log.
 * A recommendation with a book id opens its book; messages stay non-tappable.
 *
 * Reaches the ViewModel via [koinInject].
 */
@Composable
fun HistoryScreen(
    onNavigateBack: () -> Unit,
    /** Open a recommendation's book by id. */
    onOpenBook: (Int) -> Unit,
    viewModel: HistoryViewModel = koinInject(),
) {
    // Every new state the ViewModel emits recomposes the whole screen from this value.
    val uiState by viewModel.uiState.collectAsState()
    // HistoryContent takes plain state and callbacks, not the ViewModel, so the preview at the end
    // of the file can draw it with an explicit state and no-op lambdas.
    HistoryContent(
        uiState = uiState,
        onNavigateBack = onNavigateBack,
        onSelect = viewModel::select,
        onRefresh = viewModel::refresh,
        onOpenBook = onOpenBook,
    )
}

@Composable
internal fun HistoryContent(
    uiState: HistoryUiState,
    onNavigateBack: () -> Unit,
    onSelect: (HistoryDirection) -> Unit,
    onRefresh: () -> Unit,
    onOpenBook: (Int) -> Unit,
) {
    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = {
                    Text(
                        text = stringResource("history_title"),
                        style = MaterialTheme.typography.displaySmall
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource("history_back_description"),
                        )
                    }
                },
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            // Received / Sent tabs.
            PrimaryTabRow(selectedTabIndex = uiState.direction.ordinal) {
                Tab(
                    selected = uiState.direction == HistoryDirection.RECEIVED,
                    onClick = { onSelect(HistoryDirection.RECEIVED) },
                    text = { Text(stringResource("history_tab_received")) },
                )
                Tab(
                    selected = uiState.direction == HistoryDirection.SENT,
                    onClick = { onSelect(HistoryDirection.SENT) },
                    text = { Text(stringResource("history_tab_sent")) },
                )
            }
            // The failure notice sits outside the pull-to-refresh area, so it stays visible above
            // the list, or above the empty text, whichever is shown.
            if (uiState.refreshFailed) {
                Text(
                    text = stringResource("history_refresh_failed"),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
            }
            PullToRefreshWrapper(
                isRefreshing = uiState.isRefreshing,
                onRefresh = onRefresh,
            ) {
                val entries = uiState.visible
                // The empty text depends on the tab: SENT gets its own wording, and every other
                // direction falls through to the received wording.
                if (entries.isEmpty()) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = if (uiState.direction == HistoryDirection.SENT) {
                                stringResource("history_empty_sent")
                            } else {
                                stringResource("history_empty_received")
                            },
                            style = MaterialTheme.typography.bodyLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(vertical = 8.dp),
                    ) {
                        // Rows are keyed by entry.key, so keys must be unique within the list, as
                        // LazyColumn rejects duplicate keys; stable keys also let rows keep their
                        // identity when a refresh reorders the list.
                        items(entries, key = { it.key }) { entry ->
                            HistoryRow(entry = entry, onOpenBook = onOpenBook)
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun HistoryRow(entry: HistoryEntry, onOpenBook: (Int) -> Unit) {
    // Only a recommendation with a resolvable book id is tappable; a message isn't.
    val bookId = entry.bookId
    // Copying entry.bookId into a local val lets the click lambda use the same value this check
    // tested, so the non-null assertion depends on tappable being true only when bookId was
    // non-null.
    val tappable = entry.kind == HistoryKind.RECOMMENDATION && bookId != null
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (tappable) Modifier.clickable { onOpenBook(bookId!!) } else Modifier)
            .padding(16.dp)
    ) {
        // Bold headline: the recommended book's title, else the message headline
        // (subject, else first body line).
        val title = when (entry.kind) {
            // A recommendation with a null bookTitle yields a null title, so it gets no headline
            // and no spacer below it; a SENT recommendation uses the "you recommended" wording.
            HistoryKind.RECOMMENDATION -> entry.bookTitle?.let {
                getString(
                    if (entry.direction == HistoryDirection.SENT) {
                        "history_you_recommended_fmt"
                    } else {
                        "history_recommended_fmt"
                    },
                    it
                )
            }
            // A message whose headline() is blank also gets a null title, so the row starts with
            // the to/from line.
            HistoryKind.MESSAGE -> entry.headline().takeIf { it.isNotBlank() }
        }
        if (title != null) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(modifier = Modifier.height(2.dp))
        }
        // Who: "to <user>" for sent, "from <user>" for received.
        val person = entry.counterpartLabel()
        // Any direction other than SENT is shown as "from", matching the empty-state fallback
        // above.
        val whoLine = if (entry.direction == HistoryDirection.SENT) {
            getString("history_to_fmt", person)
        } else {
            getString("history_from_fmt", person)
        }
        Text(
            text = whoLine,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The body, unless it's a message without a subject whose headline
        // already is the body.
        if (
            entry.body.isNotBlank() &&
            !(entry.kind == HistoryKind.MESSAGE &&
                (entry.subject.isNullOrBlank() && entry.headline() == entry.body))
        ) {
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = entry.body,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 6,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // A recommendation's reaction…
        val reaction = RecommendationReaction.fromWire(entry.reaction)
        if (reaction != null) {
            Spacer(modifier = Modifier.height(4.dp))
            // The label is resolved through its own string key first, then placed into the
            // reaction format string.
            Text(
                text = getString(
                    "history_reaction_fmt",
                    getString(reactionLabelKey(reaction)),
                ),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // …and any reply text.
        val reply = entry.reply?.takeIf { it.isNotBlank() }
        // A null or blank reply is treated as absent; there is no spacer before it, so it sits
        // directly under the reaction line.
        if (reply != null) {
            Text(
                text = getString("history_reply_fmt", reply),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(modifier = Modifier.height(4.dp))
        // createdAtMs is a timestamp in milliseconds; this last line appears on every row,
        // whatever else was skipped.
        Text(
            text = formatEntryDateTime(entry.createdAtMs),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Preview
@Composable
private fun HistoryContentPreview() {
    MaterialTheme {
        // Only the direction is set here, so the preview shows whatever list and refresh flags
        // HistoryUiState has by default.
        HistoryContent(
            uiState = HistoryUiState(direction = HistoryDirection.RECEIVED),
            onNavigateBack = {},
            onSelect = {},
            onRefresh = {},
            onOpenBook = {},
        )
    }
}
