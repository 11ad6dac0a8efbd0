/*
 * Shows the current play queue as a list of rows that can be reordered, removed, played or
 * extended with hand-written entries, and sends every such action through callbacks to the library
 * view model. QueueManagerScreen collects the view model's UI state and the audio player's
 * playback info, then passes plain data and lambdas to QueueManagerScreenContent, so the layout
 * itself has no injected dependencies. Each queue id becomes one QueueItemRow, resolved against
 * the library's books and against the queue's remote metadata keyed by the negated id.
 * AddNoteDialog collects a title, author and note for a user entry, while the shared queue dialog
 * handles add, clear, play now and activation.
 */
package com.draroren.librarian.ui.screens.queue

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Surface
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.audio.AudioPlayer
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.BookStatus
import com.draroren.librarian.domain.model.PlayQueue
import com.draroren.librarian.domain.model.RemoteBookInfo
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.components.SingleQueueManagerDialog
import com.draroren.librarian.ui.screens.library.LibraryViewModel
import com.draroren.librarian.ui.theme.LibrarianTheme
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.util.PlatformTime
import org.koin.compose.koinInject

/**
 * Stateful entry point that reads state from the injected view model and audio player and turns
 * each row action into a view model call. The move callbacks pass a delta of -1 or 1, so moving
 * the third entry up asks for a shift of one place toward the top. It also owns the flag that
 * shows the shared queue dialog.
 */
@Composable
fun QueueManagerScreen(
    onNavigateBack: () -> Unit,
    onPlayBook: (bookId: Int) -> Unit,
    libraryViewModel: LibraryViewModel = koinInject(),
    audioPlayer: AudioPlayer = koinInject()
) {
    // Both flows are collected as state, so any change to the queue or to playback recomposes the
    // screen.
    val uiState by libraryViewModel.uiState.collectAsState()
    val playbackInfo by audioPlayer.playbackInfo.collectAsState()
    // Held with remember only, so the dialog flag starts false again whenever this screen
    // re-enters composition.
    var showQueueDialog by remember { mutableStateOf(false) }
    QueueManagerScreenContent(
        queue = uiState.playQueue,
        libraryBooks = uiState.books,
        onNavigateBack = onNavigateBack,
        onPlayBook = onPlayBook,
        onRemoveBook = { libraryViewModel.removeBookFromQueue(it) },
        onMoveUp = { libraryViewModel.moveQueueItem(it, -1) },
        onMoveDown = { libraryViewModel.moveQueueItem(it, 1) },
        onAddUserNote = { title, author, note -> libraryViewModel.addUserNoteToQueue(title, author, note) },
        onManageQueue = { showQueueDialog = true }
    )
    // The play queue dialog: add, remove, clear, play now, and make the shown queue the active one.
    if (showQueueDialog) {
        // Read on every recomposition, so the dialog always gets the latest queue, which is null
        // when none exists.
        val queue = uiState.playQueue
        // Unlike the rows, which mark the queue's own current book, this dialog gets the id the
        // audio player reports. Activation passes the shown queue's id to setActiveQueue, or calls
        // ensureQueueInitialized when there is no queue. Play now calls setQueueCurrentBook first,
        // then closes the dialog, and calls onPlayBook only after that.
        SingleQueueManagerDialog(
            queue = queue,
            libraryBooks = uiState.books,
            currentlyPlayingBookId = playbackInfo.book?.id,
            onDismiss = { showQueueDialog = false },
            onSetActive = { queue?.let { libraryViewModel.setActiveQueue(it.id) } ?: libraryViewModel.ensureQueueInitialized() },
            onAddBook = { libraryViewModel.addBookToQueue(it) },
            onRemoveBook = { libraryViewModel.removeBookFromQueue(it) },
            onClearQueue = libraryViewModel::clearQueue,
            onPlayNow = { bookId ->
                libraryViewModel.setQueueCurrentBook(bookId)
                showQueueDialog = false
                onPlayBook(bookId)
            }
        )
    }
}

/**
 * Stateless layout for the queue in which all data and actions arrive as parameters, which lets
 * the previews below render it without the view model. The two trailing callbacks default to
 * no-ops, so a caller that omits them gets an add-note confirm and an edit button that do nothing.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class, ExperimentalMaterial3Api::class)
@Composable
internal fun QueueManagerScreenContent(
    queue: PlayQueue?,
    libraryBooks: List<Book>,
    onNavigateBack: () -> Unit,
    onPlayBook: (bookId: Int) -> Unit,
    onRemoveBook: (bookId: Int) -> Unit,
    onMoveUp: (bookId: Int) -> Unit,
    onMoveDown: (bookId: Int) -> Unit,
    onAddUserNote: (title: String, author: String?, note: String?) -> Unit = { _, _, _ -> },
    onManageQueue: () -> Unit = {}
) {
    // Kept as a local val so it smart-casts to non-null inside the check below, which the play
    // button's lambda relies on.
    val currentBookId = queue?.currentBookId
    // Remembered here, so the add-note dialog's visibility is independent of the manage dialog
    // that the caller owns.
    var showAddNoteDialog by remember { mutableStateOf(false) }

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(stringResource("queue_manager_title")) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource("back")
                        )
                    }
                },
                actions = {
                    IconButton(onClick = onManageQueue) {
                        Icon(Icons.Filled.Edit, contentDescription = stringResource("queue_manage_title"))
                    }
                }
            )
        },
        floatingActionButton = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.End,
            ) {
                // Always shown, even when the queue is empty or missing, so a user entry can be
                // added from the empty state.
                SmallFloatingActionButton(
                    onClick = { showAddNoteDialog = true },
                    containerColor = MaterialTheme.colorScheme.secondaryContainer,
                    contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
                ) {
                    Icon(
                        Icons.Filled.Add,
                        contentDescription = stringResource("queue_manager_add_book")
                    )
                }
                // Shown only when the queue names a current book, and it plays that book rather
                // than the top row.
                if (currentBookId != null) {
                    ExtendedFloatingActionButton(
                        onClick = { onPlayBook(currentBookId) },
                        icon = {
                            Icon(
                                Icons.Filled.PlayArrow,
                                contentDescription = stringResource("play")
                            )
                        },
                        text = { Text(stringResource("play")) }
                    )
                }
            }
        }
    ) { paddingValues ->

        if (showAddNoteDialog) {
            // Composed before the empty-state return below, so the dialog still opens when the
            // queue is empty or null. Confirm forwards the values and then hides the dialog, while
            // dismissing hides it without calling anything.
            AddNoteDialog(
                onConfirm = { title, author, note ->
                    onAddUserNote(title, author, note)
                    showAddNoteDialog = false
                },
                onDismiss = { showAddNoteDialog = false }
            )
        }

        // A null queue and a queue with no ids are treated alike, and both show the centered empty
        // message.
        if (queue == null || queue.bookIds.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = stringResource("queue_manager_empty"),
                    modifier = Modifier.padding(32.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Returns from the scaffold's content lambda only and skips the list; the top bar and
            // the floating buttons are composed either way.
            return@LibrarianScaffold
        }

        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each id is its own item key, so every id must appear at most once in bookIds,
            // because a lazy list rejects duplicate keys. Stable keys also keep each row's state
            // attached to the right entry when items move.
            itemsIndexed(queue.bookIds, key = { _, bookId -> bookId }) { index, bookId ->
                val book = libraryBooks.firstOrNull { it.id == bookId }
                // Remote entries are listed under negative ids and keyed by the positive id
                val remoteInfo = queue.remoteBookMeta[(-bookId).toString()]
                // Compared against the queue's current id rather than the audio player's, so a row
                // is marked even when nothing is playing.
                val isCurrentlyPlaying = bookId == queue.currentBookId
                // index and queueSize together decide which move buttons are enabled and what the
                // position label reads.
                QueueItemRow(
                    book = book,
                    remoteInfo = remoteInfo,
                    index = index,
                    queueSize = queue.bookIds.size,
                    isCurrentlyPlaying = isCurrentlyPlaying,
                    bookId = bookId,
                    onPlayBook = onPlayBook,
                    onRemoveBook = onRemoveBook,
                    onMoveUp = onMoveUp,
                    onMoveDown = onMoveDown
                )
            }
        }
    }
}

/**
 * Draws one queue entry: title, author, a chip and a note for remote entries, a position label,
 * and move, play and remove controls that all report the raw bookId. An entry counts as remote
 * whenever remoteInfo is present, even if a library book was also found for the same id.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun QueueItemRow(
    book: Book?,
    remoteInfo: RemoteBookInfo?,
    index: Int,
    queueSize: Int,
    isCurrentlyPlaying: Boolean,
    bookId: Int,
    onPlayBook: (Int) -> Unit,
    onRemoveBook: (Int) -> Unit,
    onMoveUp: (Int) -> Unit,
    onMoveDown: (Int) -> Unit,
) {
    val isRemote = remoteInfo != null
    // Compared with true because isUserNote is reached through a nullable receiver; a missing
    // remoteInfo counts as not a note.
    val isUserNote = remoteInfo?.isUserNote == true
    // Library data wins over remote metadata, and the localized placeholder is used only when both
    // are missing, so a local id whose book is no longer in the library shows the unknown title.
    val displayTitle = book?.title ?: remoteInfo?.title ?: stringResource("queue_manager_unknown_title")
    val displayAuthor = book?.author ?: remoteInfo?.author ?: stringResource("queue_manager_unknown_author")

    // Higher tonal elevation marks the current entry, along with the now-playing label and the
    // play icon tint.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        tonalElevation = if (isCurrentlyPlaying) 2.dp else 0.dp,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        text = displayTitle,
                        style = MaterialTheme.typography.bodyLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = displayAuthor,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (isRemote) {
                        // The chip tells user-entered recommendations apart from remote books that
                        // the library lacks; its empty onClick leaves it as a plain label.
                        SuggestionChip(
                            label = {
                                Text(
                                    text = if (isUserNote) stringResource("queue_manager_chip_recommendation")
                                           else stringResource("queue_manager_chip_not_in_library"),
                                    style = MaterialTheme.typography.labelSmall
                                )
                            },
                            onClick = {}
                        )
                    }
                    val note = remoteInfo?.note
                    // Null, empty and whitespace-only notes are all hidden instead of showing an
                    // empty line.
                    if (!note.isNullOrBlank()) {
                        Text(
                            text = note,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.tertiary,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    if (isCurrentlyPlaying) {
                        Text(
                            text = stringResource("queue_now_playing"),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                    // One-based position over the total; for example, index 2 in a queue of 4
                    // shows 3/4.
                    Text(
                        text = "${index + 1}/$queueSize",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Disabled on the first row, so this button never asks to move the entry at
                    // index 0 up.
                    IconButton(
                        onClick = { onMoveUp(bookId) },
                        enabled = index > 0
                    ) {
                        Icon(
                            Icons.Filled.KeyboardArrowUp,
                            contentDescription = stringResource("queue_manager_move_up")
                        )
                    }
                    // Disabled on the last row. With a single entry both arrows are disabled,
                    // since 0 > 0 and 0 < 0 are both false.
                    IconButton(
                        onClick = { onMoveDown(bookId) },
                        enabled = index < queueSize - 1
                    ) {
                        Icon(
                            Icons.Filled.KeyboardArrowDown,
                            contentDescription = stringResource("queue_manager_move_down")
                        )
                    }
                    // Play is enabled only for entries that have no remote metadata.
                    IconButton(
                        onClick = { onPlayBook(bookId) },
                        enabled = !isRemote
                    ) {
                        Icon(
                            Icons.Filled.PlayArrow,
                            contentDescription = stringResource("queue_play_now"),
                            tint = when {
                                // Remote is checked first, so a remote entry that is also the
                                // current one still looks disabled; an alpha of 0.38 follows the
                                // Material convention for disabled content.
                                isRemote -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                                isCurrentlyPlaying -> MaterialTheme.colorScheme.primary
                                else -> MaterialTheme.colorScheme.onSurface
                            }
                        )
                    }
                }

                // Removes the entry at once, with no confirmation step here.
                TextButton(onClick = { onRemoveBook(bookId) }) {
                    Text(
                        text = stringResource("queue_remove"),
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }
        }
    }
}

/**
 * Collects a title, an optional author and an optional note for a user entry. Field state is
 * remembered inside the dialog, and because the caller composes it only while its flag is set, the
 * fields start empty each time it opens. Confirm is enabled only for a non-blank title. All values
 * are trimmed and a blank author or note becomes null, so a title of "  A  " with an author of "
 * " gives the title "A" and a null author.
 */
@Composable
internal fun AddNoteDialog(
    onConfirm: (title: String, author: String?, note: String?) -> Unit,
    onDismiss: () -> Unit
) {
    var title by remember { mutableStateOf("") }
    var author by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource("queue_manager_add_note_title")) },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    label = { Text(stringResource("queue_manager_note_title_label")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = author,
                    onValueChange = { author = it },
                    label = { Text(stringResource("queue_manager_note_author_label")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    label = { Text(stringResource("queue_manager_note_note_label")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onConfirm(
                        title.trim(),
                        author.trim().ifBlank { null },
                        note.trim().ifBlank { null }
                    )
                },
                enabled = title.isNotBlank()
            ) {
                Text(stringResource("queue_manager_add_note_confirm"))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource("queue_manager_add_note_cancel"))
            }
        }
    )
}

/**
 * Preview helper that fills every Book field except id, title and author with an empty or
 * not-started default.
 */
private fun sampleBook(id: Int, title: String, author: String): Book = Book(
    id = id,
    title = title,
    author = author,
    duration = null,
    genres = emptyList(),
    description = null,
    status = BookStatus.NotStarted,
)

/**
 * Renders the null-queue branch, so only the top bar, the empty message and the add button appear;
 * there is no play button because there is no current id.
 */
@Preview
@Composable
private fun QueueManagerScreenEmptyPreview() {
    LibrarianTheme {
        QueueManagerScreenContent(
            queue = null,
            libraryBooks = emptyList(),
            onNavigateBack = {},
            onPlayBook = {},
            onRemoveBook = {},
            onMoveUp = {},
            onMoveDown = {}
        )
    }
}

/**
 * Remote ids are negated to find their remoteBookMeta key. For example, -42 finds "42" and
 * -1_000_000_001 finds "1000000001". Ids 1 and 2 come from libraryBooks instead.
 */
@Preview
@Composable
private fun QueueManagerScreenWithBooksPreview() {
    // Ids 1 and 2 match these books, so those rows show library data and an enabled play button.
    val books = listOf(
        sampleBook(1, "The Way of Kings", "Brandon Sanderson"),
        sampleBook(2, "Words of Radiance", "Brandon Sanderson"),
    )
    LibrarianTheme {
        // The entry flagged as a user note shows the recommendation chip and its note line, and
        // both entries with remote metadata get a disabled play button.
        QueueManagerScreenContent(
            queue = PlayQueue(
                id = "preview-queue",
                name = "My Queue",
                bookIds = listOf(1, 2, -42, -1_000_000_001),
                currentIndex = 0,
                createdAt = PlatformTime.currentTimeMillis(),
                updatedAt = PlatformTime.currentTimeMillis(),
                remoteBookMeta = mapOf(
                    "42" to RemoteBookInfo(
                        apiBookId = 42, title = "Oathbringer", author = "Brandon Sanderson"
                    ),
                    "1000000001" to RemoteBookInfo(
                        apiBookId = 1_000_000_001, title = "Rhythm of War", author = "Brandon Sanderson",
                        isUserNote = true, note = "Recommended by Sarah"
                    )
                )
            ),
            libraryBooks = books,
            onNavigateBack = {},
            onPlayBook = {},
            onRemoveBook = {},
            onMoveUp = {},
            onMoveDown = {}
        )
    }
}

/**
 * Opens with empty fields, so the confirm button renders disabled.
 */
@Preview
@Composable
private fun AddNoteDialogPreview() {
    LibrarianTheme {
        AddNoteDialog(
            onConfirm = { _, _, _ -> },
            onDismiss = {}
        )
    }
}
