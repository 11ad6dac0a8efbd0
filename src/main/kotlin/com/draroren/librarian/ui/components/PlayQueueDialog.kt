/*
 * Renders a dialog for managing one play queue and adding library books to it. The top-level
 * dialog keeps three pieces of local UI state: whether adding is under way, which book is picked,
 * and whether the pick menu is open. It passes them down to the add-book row together with
 * callbacks that change them. Changes to the queue itself go out only through the caller's
 * callbacks, so the shown contents update only when the caller passes in a new queue. Queue ids
 * are resolved against the library list to get the title and author shown for each row.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.PlayQueue
import com.draroren.librarian.ui.util.stringResource

/**
 * The queue may be null, meaning none exists yet. Every queue change is reported to the caller
 * rather than applied here, so the caller must recompose with the updated queue.
 */
@Composable
fun SingleQueueManagerDialog(
    queue: PlayQueue?,
    libraryBooks: List<Book>,
    currentlyPlayingBookId: Int?,
    onDismiss: () -> Unit,
    onSetActive: () -> Unit,
    onAddBook: (Int) -> Unit,
    onRemoveBook: (Int) -> Unit,
    onClearQueue: () -> Unit,
    onPlayNow: (Int) -> Unit
) {
    // These remembered values live only while the dialog stays in composition, so reopening it
    // starts with adding off and no book picked.
    var isAdding by remember { mutableStateOf(false) }
    var candidateBookId by remember { mutableStateOf<Int?>(null) }
    var showAddMenu by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The comparison with true turns the nullable result into false when the queue is
                // null, so Clear is disabled for both a missing and an empty queue.
                TextButton(
                    onClick = onClearQueue,
                    enabled = queue?.bookIds?.isNotEmpty() == true
                ) {
                    Text(stringResource("queue_clear"))
                }
                // Activation is reported before dismissal, so the caller sees onSetActive while
                // the dialog is still shown; the label switches to the create wording when no
                // queue exists.
                Button(
                    onClick = {
                        onSetActive()
                        onDismiss()
                    }
                ) {
                    Icon(Icons.Default.Add, contentDescription = null)
                    Spacer(Modifier.size(4.dp))
                    Text(
                        if (queue == null) {
                            stringResource("queue_create_single")
                        } else {
                            stringResource("queue_done")
                        }
                    )
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource("queue_close"))
            }
        },
        title = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(stringResource("queue_manage_title"))
                // A missing queue and an empty queue get the same subtitle; otherwise the count is
                // passed as a format argument, e.g. three ids yield the active subtitle filled
                // with 3.
                val subtitle = when {
                    queue == null || queue.bookIds.isEmpty() ->
                        stringResource("queue_empty_subtitle")

                    else -> stringResource("queue_active_subtitle", queue.bookIds.size)
                }
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The empty-state button only switches on adding mode; it does not create a queue
                // or call any caller callback.
                if (queue == null || queue.bookIds.isEmpty()) {
                    EmptyQueueState(onAddClick = { isAdding = true })
                } else {
                    QueueContents(
                        queue = queue,
                        libraryBooks = libraryBooks,
                        currentlyPlayingBookId = currentlyPlayingBookId,
                        onRemoveBook = onRemoveBook,
                        onPlayNow = onPlayNow
                    )
                }

                HorizontalDivider()

                // Cancelling through the toggle also clears the picked book. Confirming calls
                // onAddBook only when a book is picked, then resets both the pick and adding mode.
                AddBookRow(
                    isAdding = isAdding,
                    candidateBookId = candidateBookId,
                    libraryBooks = libraryBooks,
                    showAddMenu = showAddMenu,
                    onToggleAdding = {
                        isAdding = !isAdding
                        if (!isAdding) candidateBookId = null
                    },
                    onShowMenu = { showAddMenu = true },
                    onDismissMenu = { showAddMenu = false },
                    onCandidateSelected = { bookId ->
                        candidateBookId = bookId
                        showAddMenu = false
                    },
                    onAddConfirmed = {
                        candidateBookId?.let { onAddBook(it) }
                        candidateBookId = null
                        isAdding = false
                    }
                )
            }
        }
    )
}

/**
 * Lists the queued books in order, capped in height so a long queue scrolls inside the dialog.
 */
@Composable
private fun QueueContents(
    queue: PlayQueue,
    libraryBooks: List<Book>,
    currentlyPlayingBookId: Int?,
    onRemoveBook: (Int) -> Unit,
    onPlayNow: (Int) -> Unit
) {
    // The lookup map is rebuilt only when libraryBooks changes. If two books share an id,
    // associateBy keeps the last one.
    val libraryById = remember(libraryBooks) { libraryBooks.associateBy(Book::id) }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(stringResource("queue_current_books"), style = MaterialTheme.typography.titleSmall)
            Text(
                stringResource("queue_count", queue.bookIds.size),
                style = MaterialTheme.typography.bodySmall
            )
        }
        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.heightIn(max = 320.dp)
        ) {
            // Book ids serve as item keys, so each id may appear only once in bookIds for the lazy
            // list to accept them.
            items(queue.bookIds, key = { it }) { bookId ->
                val book = libraryById[bookId] ?: return@items
                // Highlight and the now-playing label come from the same comparison, so they
                // always appear together.
                val isActive = bookId == currentlyPlayingBookId
                QueueItemRow(
                    book = book,
                    isActive = isActive,
                    isPlaying = isActive,
                    onPlayNow = { onPlayNow(bookId) },
                    onRemoveBook = { onRemoveBook(bookId) }
                )
            }
        }
    }
}

/**
 * Shows one queued book with play and remove actions; the caller binds both lambdas to this book's
 * id.
 */
@Composable
internal fun QueueItemRow(
    book: Book,
    isActive: Boolean,
    isPlaying: Boolean,
    onPlayNow: () -> Unit,
    onRemoveBook: () -> Unit
) {
    val rowShape = CardDefaults.shape
    Surface(
        shape = rowShape,
        tonalElevation = if (isActive) 6.dp else 0.dp
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The weighted column takes all width left over, pushing the two icon buttons to the
            // row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(book.title, style = MaterialTheme.typography.bodyLarge)
                // A null author skips that line rather than showing an empty one.
                book.author?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // This label is the only visible text cue for the current book, apart from
                // elevation.
                if (isPlaying) {
                    Text(
                        stringResource("queue_now_playing"),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            }
            IconButton(onClick = onPlayNow) {
                Icon(Icons.Default.PlayArrow, contentDescription = null)
            }
            IconButton(onClick = onRemoveBook) {
                Icon(Icons.Default.Close, contentDescription = null)
            }
        }
    }
}

/**
 * Shows a card prompting the user to start adding a book when there is nothing to list.
 */
@Composable
private fun EmptyQueueState(
    onAddClick: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = CardDefaults.shape,
        tonalElevation = 2.dp
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(stringResource("queue_empty_title"), style = MaterialTheme.typography.titleMedium)
            Text(
                stringResource("queue_empty_message"),
                style = MaterialTheme.typography.bodyMedium
            )
            // This button raises onAddClick only; what it does is decided by the caller.
            Button(onClick = onAddClick) {
                Icon(Icons.Default.Add, contentDescription = null)
                Spacer(Modifier.size(4.dp))
                Text(stringResource("queue_create_single"))
            }
        }
    }
}

/**
 * Holds no state of its own; every flag it reads and every change it makes belongs to the parent
 * dialog.
 */
@Composable
private fun AddBookRow(
    isAdding: Boolean,
    candidateBookId: Int?,
    libraryBooks: List<Book>,
    showAddMenu: Boolean,
    onToggleAdding: () -> Unit,
    onShowMenu: () -> Unit,
    onDismissMenu: () -> Unit,
    onCandidateSelected: (Int) -> Unit,
    onAddConfirmed: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(stringResource("queue_add_book"), style = MaterialTheme.typography.titleSmall)
            // The same button opens and cancels adding, and its label follows isAdding.
            TextButton(onClick = onToggleAdding) {
                Text(
                    if (isAdding) stringResource("queue_cancel_add") else stringResource(
                        "queue_start_add"
                    )
                )
            }
        }

        // The picker and the confirm button exist only while adding is on.
        if (isAdding) {
            // Wrapping the button and menu in one Box anchors the dropdown to the button's
            // position.
            Box(contentAlignment = Alignment.TopStart) {
                TextButton(onClick = onShowMenu) {
                    // The label falls back to the select prompt in two cases: nothing is picked,
                    // or the picked id matches no library book. For example, candidate 7 with no
                    // book 7 shows the prompt.
                    Text(
                        candidateBookId?.let { bookId ->
                            libraryBooks.firstOrNull { it.id == bookId }?.title
                                ?: stringResource("queue_select_book")
                        } ?: stringResource("queue_select_book")
                    )
                }
                // Every library book is offered, including ones already queued; choosing one
                // records it as the candidate and closes the menu.
                DropdownMenu(expanded = showAddMenu, onDismissRequest = onDismissMenu) {
                    libraryBooks.forEach { book ->
                        DropdownMenuItem(
                            text = {
                                Column {
                                    Text(book.title)
                                    book.author?.let {
                                        Text(
                                            it,
                                            style = MaterialTheme.typography.bodySmall
                                        )
                                    }
                                }
                            },
                            onClick = { onCandidateSelected(book.id) }
                        )
                    }
                }
            }
            // Adding stays disabled until a candidate is picked, so onAddConfirmed normally runs
            // with a non-null id.
            Button(onClick = onAddConfirmed, enabled = candidateBookId != null) {
                Text(stringResource("queue_add_selected"))
            }
        }
    }
}
