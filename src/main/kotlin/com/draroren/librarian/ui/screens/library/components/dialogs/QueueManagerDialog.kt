/*
 * Shows a play queue in a Material 3 alert dialog, with one card per queued book giving its title,
 * author, position and controls to move or remove it. QueueManagerDialog keeps no state of its
 * own. It reads the queue's bookIds and currentIndex and looks up each id in libraryBooks for
 * display text. Every user action goes back to the caller through callbacks, so the list changes
 * only when the caller passes in a new queue. Two previews render the dialog, once with no queue
 * and once with three sample books built by sampleBook.
 */
package com.draroren.librarian.ui.screens.library.components.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.BookStatus
import com.draroren.librarian.domain.model.PlayQueue
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.util.PlatformTime

/**
 * The caller owns the queue. Reordering and removal happen only through onMoveUp, onMoveDown and
 * onRemoveBook, and each is passed the book id from bookIds, not the row's position. onDismiss
 * serves both the outside-tap dismissal and the Close button.
 */
@Composable
fun QueueManagerDialog(
    queue: PlayQueue?,
    libraryBooks: List<Book>,
    onDismiss: () -> Unit,
    onRemoveBook: (Int) -> Unit,
    onMoveUp: (Int) -> Unit,
    onMoveDown: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    AlertDialog(
        modifier = modifier,
        onDismissRequest = onDismiss,
        title = { Text(stringResource("queue_manager_title")) },
        text = {
            if (queue == null || queue.bookIds.isEmpty()) {
                // A null queue and a queue with no ids both show this one message, so the else
                // branch can use queue as non-null without further checks.
                Text(stringResource("queue_manager_empty"))
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Cards follow the order of bookIds. For each id, find returns the first
                    // library book with that id, or null if there is none. The index drives the
                    // current marker, the position label and which arrows are enabled.
                    queue.bookIds.forEachIndexed { index, bookId ->
                        val book = libraryBooks.find { it.id == bookId }
                        // isCurrent compares positions, not ids. With bookIds [1, 2, 3] and
                        // currentIndex 1, only the second card (book 2) is marked. A currentIndex
                        // outside 0..lastIndex marks no card at all.
                        val isCurrent = index == queue.currentIndex
                        // The current card gets 2.dp of tonal elevation, so its surface tint
                        // stands out from the flat 0.dp cards around it.
                        val cardElevation = if (isCurrent) 2.dp else 0.dp
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            tonalElevation = cardElevation
                        ) {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(12.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                        // An id missing from libraryBooks leaves book null, so the
                                        // card still renders with the unknown-title string instead
                                        // of being skipped.
                                        Text(
                                            book?.title ?: stringResource("queue_manager_unknown_title"),
                                            style = MaterialTheme.typography.bodyLarge,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis
                                        )
                                        // The author falls back on its own string in the same way,
                                        // so a card whose book was not found shows both fallback
                                        // texts.
                                        Text(
                                            book?.author ?: stringResource("queue_manager_unknown_author"),
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis
                                        )
                                    }
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.End
                                    ) {
                                        // The now-playing label appears only on the card at
                                        // currentIndex, to the left of its position text.
                                        if (isCurrent) {
                                            Text(
                                                text = stringResource("queue_now_playing"),
                                                modifier = Modifier.padding(end = 8.dp),
                                                style = MaterialTheme.typography.labelSmall,
                                                color = MaterialTheme.colorScheme.primary
                                            )
                                        }
                                        // Position is one-based: in a three-item queue, index 0
                                        // reads 1/3 and index 2 reads 3/3.
                                        Text(
                                            text = "${index + 1}/${queue.bookIds.size}",
                                            style = MaterialTheme.typography.labelSmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant
                                        )
                                    }
                                }

                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.Top
                                ) {
                                    Row(
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        // Move up is disabled on the first card (index 0), so
                                        // onMoveUp is never called for the head of the queue. In
                                        // the preview, book 1's up arrow is disabled.
                                        IconButton(
                                            onClick = { onMoveUp(bookId) },
                                            enabled = index > 0
                                        ) {
                                            Icon(Icons.Default.KeyboardArrowUp, contentDescription = stringResource("queue_manager_move_up"))
                                        }
                                        // Move down is disabled when index equals lastIndex. In a
                                        // single-item queue both arrows are disabled, because 0 is
                                        // both the first and the last index.
                                        IconButton(
                                            onClick = { onMoveDown(bookId) },
                                            enabled = index < queue.bookIds.lastIndex
                                        ) {
                                            Icon(Icons.Default.KeyboardArrowDown, contentDescription = stringResource("queue_manager_move_down"))
                                        }
                                    }
                                    // Remove is always enabled, including on the current card. The
                                    // dialog itself does not change currentIndex after a removal.
                                    TextButton(onClick = { onRemoveBook(bookId) }) {
                                        Text(stringResource("queue_manager_remove"))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource("close")) }
        }
    )
}

/**
 * Renders the null-queue case, which shows only the title, the empty message and the Close button.
 */
@Preview
@Composable
private fun QueueManagerDialogEmptyPreview() {
    MaterialTheme {
        QueueManagerDialog(
            queue = null,
            libraryBooks = emptyList(),
            onDismiss = {},
            onRemoveBook = {},
            onMoveUp = {},
            onMoveDown = {}
        )
    }
}

/**
 * Renders three cards with the middle one marked as now playing. That card has both arrows
 * enabled, while the first and last cards each have one arrow disabled.
 */
@Preview
@Composable
private fun QueueManagerDialogWithBooksPreview() {
    // These ids match the queue's bookIds, so every card resolves to a real title and author
    // rather than the fallback strings.
    val books = listOf(
        sampleBook(1, "The Way of Kings", "Brandon Sanderson"),
        sampleBook(2, "Words of Radiance", "Brandon Sanderson"),
        sampleBook(3, "Oathbringer", "Brandon Sanderson")
    )
    MaterialTheme {
        QueueManagerDialog(
            queue = PlayQueue(
                id = "preview-queue",
                name = "Preview Queue",
                bookIds = listOf(1, 2, 3),
                currentIndex = 1,
                createdAt = PlatformTime.currentTimeMillis(),
                updatedAt = PlatformTime.currentTimeMillis(),
                isActive = true
            ),
            libraryBooks = books,
            onDismiss = {},
            onRemoveBook = {},
            onMoveUp = {},
            onMoveDown = {}
        )
    }
}

/**
 * Builds a preview Book from an id, title and author. The remaining constructor arguments are
 * passed by position, so they must stay in the order of Book's constructor. Only status is named,
 * and it is set to BookStatus.NotStarted.
 */
private fun sampleBook(id: Int, title: String, author: String): Book {
    return Book(
        id,
        title,
        author,
        null,
        null,
        null,
        null,
        null,
        emptyList(),
        null,
        null,
        null,
        null,
        "",
        "",
        null,
        "",
        status = BookStatus.NotStarted
    )
}
