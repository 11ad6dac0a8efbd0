/*
 * Switches one route between three panes held in local state: the inbox list, a single message and
 * the compose form. All panes share one MessagesViewModel, so the list, the unread filter and the
 * capabilities stay in step. Opening a message marks it read before its detail shows, and both
 * leaving and sending from compose return to the list. MessagesList and MessageListItem render the
 * visible entries, keyed so that rows keep their identity when the list changes.
 */
package com.draroren.librarian.ui.screens.messages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.MarkEmailUnread
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.community.HistoryEntry
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.util.stringResource
import org.koin.compose.koinInject

/** Messages route: the inbox list, a message's detail, or the compose form ([MessagesPane]). */
@Composable
fun MessagesRoute(
    onBack: () -> Unit,
    onOpenHistory: () -> Unit,
    viewModel: MessagesViewModel = koinInject(),
) {
    // The route starts on the list; the pane is held with remember, so it lasts only while this
    // route stays in composition.
    var pane by remember { mutableStateOf<MessagesPane>(MessagesPane.List) }
    val uiState by viewModel.uiState.collectAsState()
    // Capturing pane in current lets the smart cast reach the Detail and Compose fields, since
    // pane is a delegated var. canReply is passed messaging.direct, and a reply opens compose with
    // the id, name and subject it is given.
    when (val current = pane) {
        is MessagesPane.Detail -> MessageDetailScreen(
            message = current.entry,
            onNavigateBack = { pane = MessagesPane.List },
            onReply = { id, name, subject -> pane = MessagesPane.Compose(id, name, subject) },
            canReply = uiState.messaging.direct,
        )
        is MessagesPane.Compose -> ComposeMessageScreen(
            viewModel = viewModel,
            initialRecipientId = current.recipientId,
            initialRecipientName = current.recipientName,
            initialSubject = current.subject,
            onNavigateBack = { pane = MessagesPane.List },
            onMessageSent = { pane = MessagesPane.List },
        )
        // Opening an entry first asks the view model to mark it read, then shows it; the compose
        // button opens MessagesPane.Compose with its default values.
        MessagesPane.List -> MessagesScreen(
            viewModel = viewModel,
            onBack = onBack,
            onOpenHistory = onOpenHistory,
            onOpen = { entry -> viewModel.markAsRead(entry); pane = MessagesPane.Detail(entry) },
            onCompose = { pane = MessagesPane.Compose() },
        )
    }
}

@Composable
private fun MessagesScreen(
    viewModel: MessagesViewModel,
    onBack: () -> Unit,
    onOpenHistory: () -> Unit,
    onOpen: (HistoryEntry) -> Unit,
    onCompose: () -> Unit,
) {
    val uiState by viewModel.uiState.collectAsState()
    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(stringResource("messages_title")) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource("back"))
                    }
                },
                actions = {
                    IconButton(onClick = viewModel::toggleUnreadOnly) {
                        Icon(Icons.Default.MarkEmailUnread, contentDescription = stringResource("messages_unread_only_cd"))
                    }
                    IconButton(onClick = viewModel::refresh) {
                        Icon(Icons.Default.Refresh, contentDescription = stringResource("book_browse_shared_refresh_cd"))
                    }
                    IconButton(onClick = onOpenHistory) {
                        Icon(Icons.Default.History, contentDescription = stringResource("message_history"))
                    }
                },
            )
        },
        floatingActionButton = {
            if (uiState.messaging.direct) {
                // The compose button appears only while messaging.direct is set, the same flag
                // passed as canReply in the detail pane.
                FloatingActionButton(onClick = onCompose) {
                    Icon(Icons.Default.Edit, contentDescription = stringResource("messages_compose_cd"))
                }
            }
        },
    ) { paddingValues ->
        Column(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // The error sits above the list and stays until the view model clears it.
            uiState.error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) }
            MessagesList(state = uiState, onSelect = onOpen, modifier = Modifier.fillMaxSize())
        }
    }
}

/** The visible messages, newest as the repository orders them. */
@Composable
fun MessagesList(
    state: MessagesUiState,
    onSelect: (HistoryEntry) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(modifier = modifier) {
        // it.key gives each row a stable identity, so row state follows the right entry across
        // refreshes; keys must be unique, as LazyColumn rejects duplicates.
        items(state.visible, key = { it.key }) { entry ->
            MessageListItem(entry) { onSelect(entry) }
            HorizontalDivider()
        }
    }
}

/** Sender, subject and the start of the body; unread messages are bold. */
@Composable
fun MessageListItem(entry: HistoryEntry, onClick: () -> Unit) {
    // Only unread messages are bold; every other entry uses normal weight.
    val weight = if (entry.isUnreadMessage) FontWeight.Bold else FontWeight.Normal
    // The overline is present only when counterpartName is set, because a null lambda leaves the
    // slot empty. Without a subject the body becomes the headline, so it appears on both lines,
    // cut to one and two lines.
    ListItem(
        overlineContent = entry.counterpartName?.let { name -> { Text(name) } },
        headlineContent = { Text(entry.subject ?: entry.body, fontWeight = weight, maxLines = 1) },
        supportingContent = { Text(entry.body, maxLines = 2) },
        modifier = Modifier.clickable(onClick = onClick),
    )
}
