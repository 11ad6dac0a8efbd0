/*
 * Loads a book through BookDetailsViewModel, keyed on the three optional ids, and renders the
 * loading, error or success state. The success state is drawn by BookDetailsContent, a stateless
 * lazy list that reports every action through callbacks. Each screen-level dialog (editor, tags,
 * enrich, delete confirmation, completion goal) is driven by a remembered flag or value. Those
 * dialogs are composed after the scaffold and only while a book is loaded. Downloads, saving
 * edits, submitting contributions, applying fetched metadata and deletion run in the composition's
 * coroutine scope and report through the shared snackbar host. BookEditDialog keeps its own field
 * state and hands back an edited copy of the Book.
 */
package com.draroren.librarian.ui.screens.details

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Label
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.contributions.PendingContributionsManager
import com.draroren.librarian.domain.download.DownloadManager
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.components.BookCover
import com.draroren.librarian.ui.components.BookCoverSize
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.components.ScopedBookTagDialog
import com.draroren.librarian.ui.screens.goals.BookCompletionGoalDialog
import com.draroren.librarian.ui.screens.library.LibraryViewModel
import com.draroren.librarian.ui.util.formatDuration
import com.draroren.librarian.ui.util.getString
import com.draroren.librarian.ui.util.stringResource
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * Book details route: the book found by local id, id or catalog id, with play, mark read,
 * download, edit, enrich, completion goal, cover search, delete, its tags and files.
 */
@Composable
fun BookDetailsScreen(
    bookId: Int?,
    apiId: Int?,
    localId: Int?,
    onBackClick: () -> Unit,
    onPlay: (Book) -> Unit,
    onPlayAt: (Book, Long) -> Unit,
    onBookSelected: (Book) -> Unit,
    onOpenSettings: (String?) -> Unit,
    onOpenCoverBrowser: (Int, String) -> Unit,
    onGenreClick: (String) -> Unit,
    onAuthorClick: (Int?, String) -> Unit,
    onSeriesClick: (Int?, String) -> Unit,
    onFileClick: (String, String) -> Unit,
    onHistoryClick: (Int, Int?) -> Unit,
    viewModel: BookDetailsViewModel = koinViewModel(),
) {
    val libraryViewModel: LibraryViewModel = koinInject()
    val downloadManager: DownloadManager = koinInject()
    val pendingContributionsManager: PendingContributionsManager = koinInject()
    val enrichViewModel: EnrichMetadataViewModel = koinInject()
    val uiState by viewModel.uiState.collectAsState()
    // This result has three states: null while nothing is pending, and true or false once a goal
    // creation has finished.
    val goalSucceeded by viewModel.goalCreationSucceeded.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    var showEditor by remember { mutableStateOf(false) }
    var showEnrich by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var showTags by remember { mutableStateOf(false) }
    // This value doubles as the goal dialog's flag: a non-null date opens the dialog with that
    // date preselected, and setting it back to null closes it.
    var goalEndDate by remember { mutableStateOf<kotlinx.datetime.LocalDate?>(null) }

    // Reloads whenever any of the three ids changes. The view model receives all three and picks
    // the book from them.
    LaunchedEffect(bookId, apiId, localId) { viewModel.loadBook(bookId, apiId, localId) }
    // showSnackbar suspends until the message is dismissed or times out, and only then is the
    // result cleared. A failure shows the view model's error text if present, otherwise a generic
    // message.
    LaunchedEffect(goalSucceeded) {
        goalSucceeded?.let {
            snackbarHostState.showSnackbar(if (it) getString("book_details_goal_created") else viewModel.goalCreationError.value ?: getString("book_details_goal_create_error"))
            viewModel.clearGoalCreationResult()
        }
    }

    // book is null while loading or on error, which hides the top-bar actions and keeps every
    // dialog below from being composed.
    val success = uiState as? BookDetailsUiState.Success
    val book = success?.book

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(book?.title ?: stringResource("book_details"), maxLines = 1) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource("a11y_navigate_up"))
                    }
                },
                actions = {
                    if (book != null) {
                        // The icon switches between filled and outlined to mirror the current read
                        // flag.
                        IconButton(onClick = viewModel::toggleRead) {
                            Icon(if (book.isRead) Icons.Filled.CheckCircle else Icons.Outlined.CheckCircle, contentDescription = null)
                        }
                        IconButton(onClick = { showEditor = true }) { Icon(Icons.Default.Edit, contentDescription = null) }
                        IconButton(onClick = { showTags = true }) {
                            Icon(Icons.AutoMirrored.Filled.Label, contentDescription = stringResource("tags"))
                        }
                        // The cover browser is opened with the URL of the first cover-search
                        // option, or an empty string when there are no options.
                        IconButton(onClick = {
                            val url = libraryViewModel.getCoverSearchOptions(book).firstOrNull()?.url.orEmpty()
                            onOpenCoverBrowser(book.id, url)
                        }) { Icon(Icons.Default.Image, contentDescription = stringResource("find_cover_title")) }
                        // Deletion is offered only for books with a content path.
                        if (book.contentPath != null) {
                            IconButton(onClick = { confirmDelete = true }) { Icon(Icons.Default.Delete, contentDescription = stringResource("delete")) }
                        }
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The when branches on uiState itself; the book derived above is used only by the top
            // bar and the dialogs.
            when (val state = uiState) {
                BookDetailsUiState.Loading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                is BookDetailsUiState.Error -> Column(
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(state.message, style = MaterialTheme.typography.titleMedium)
                    Text(state.diagnostic, style = MaterialTheme.typography.bodySmall)
                }
                is BookDetailsUiState.Success -> BookDetailsContent(
                    state = state,
                    onPlay = { onBookSelected(state.book); onPlay(state.book) },
                    onPlayAt = onPlayAt,
                    onDownload = {
                        scope.launch { startBookDownload(downloadManager, state.book, snackbarHostState) { onOpenSettings(it) } }
                    },
                    onEnrich = {
                        enrichViewModel.search(state.book.title, state.book.author)
                        showEnrich = true
                    },
                    onCreateGoal = { endDate -> goalEndDate = endDate },
                    onMoveFile = { from, to ->
                        val files = state.audioFiles.toMutableList()
                        files.add(to, files.removeAt(from))
                        viewModel.updateAudioFileOrder(files)
                    },
                    onGenreClick = onGenreClick,
                    onAuthorClick = onAuthorClick,
                    onSeriesClick = onSeriesClick,
                    onFileClick = onFileClick,
                    onHistoryClick = onHistoryClick,
                )
            }
        }
    }

    // Both buttons close the dialog before launching their work. Submit is offered only when the
    // book has an apiId; for any other book onSubmit is null.
    if (showEditor && book != null) {
        BookEditDialog(
            book = book,
            onDismiss = { showEditor = false },
            onSave = { edited ->
                showEditor = false
                scope.launch { saveLocalBookEdits(viewModel, edited, book, pendingContributionsManager, snackbarHostState) }
            },
            onSubmit = if (book.apiId == null) null else { edited ->
                showEditor = false
                // Submission goes through PendingContributionsManager. saveLocalBookEdits also
                // receives that manager and the original book alongside the edited copy.
                scope.launch { submitBookContribution(pendingContributionsManager, book, edited, viewModel, snackbarHostState) }
            },
        )
    }
    // The group id arrives as a string and is converted with toIntOrNull, so a non-numeric id
    // becomes null.
    if (showTags && book != null) {
        ScopedBookTagDialog(
            book = book,
            onDismiss = { showTags = false },
            onSave = { tagScope, groupId, tags -> viewModel.updateTags(tags, tagScope, groupId?.toIntOrNull()) },
        )
    }
    // goalEndDate is a delegated var, which Kotlin cannot smart-cast. This local copy allows the
    // null check and the non-null use below.
    val goalDate = goalEndDate
    if (goalDate != null && book != null) {
        // The remaining time is clamped at zero. For example, a duration of 3,600,000 ms with a
        // position of 4,000,000 ms gives 0 rather than a negative value.
        val remaining = (book.durationMs - book.positionMs).coerceAtLeast(0L)
        BookCompletionGoalDialog(
            remainingMs = remaining,
            initialEndDate = goalDate,
            onConfirm = { endDate ->
                goalEndDate = null
                viewModel.createBookCompletionGoal(book, remaining, endDate)
            },
            onDismiss = { goalEndDate = null },
        )
    }
    // The results are collected only while the dialog is composed, so the screen does not observe
    // the enrich view model otherwise.
    if (showEnrich && book != null) {
        val results by enrichViewModel.results.collectAsState()
        val loading by enrichViewModel.isLoading.collectAsState()
        AlertDialog(
            onDismissRequest = { showEnrich = false },
            title = { Text(book.title) },
            text = {
                Column {
                    // The spinner is drawn above any results that are already present, not instead
                    // of them.
                    if (loading) CircularProgressIndicator()
                    results.forEach { result ->
                        Text(
                            text = "${result.title} — ${result.authors.joinToString(", ")}",
                            modifier = Modifier.fillMaxWidth().clickable {
                                // Picking a result closes the dialog, applies the metadata, and
                                // then reloads with the same ids. Both steps are in one coroutine,
                                // so the reload starts only after the apply has finished.
                                showEnrich = false
                                scope.launch {
                                    applyFetchedMetadata(enrichViewModel, book, result)
                                    viewModel.loadBook(bookId, apiId, localId)
                                }
                            }.padding(8.dp),
                        )
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showEnrich = false }) { Text(stringResource("cancel")) } },
        )
    }
    // Confirming closes the dialog and passes onBackClick to deleteBookEffect along with the
    // library view model and the snackbar host.
    if (confirmDelete && book != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text(book.title) },
            text = { Text(stringResource("book_details_delete_confirm")) },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    scope.launch { deleteBookEffect(libraryViewModel, book, onBackClick, snackbarHostState) }
                }) { Text(stringResource("delete")) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text(stringResource("cancel")) } },
        )
    }
}

/**
 * Builds the success list in this order: cover and text header, action buttons, genre and tag
 * chips, description, audio files, then other files. Sections whose data is empty or blank are
 * left out. Every interaction goes out through the callbacks, and state is read only from state.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun BookDetailsContent(
    state: BookDetailsUiState.Success,
    onPlay: () -> Unit,
    onPlayAt: (Book, Long) -> Unit,
    onDownload: () -> Unit,
    onEnrich: () -> Unit,
    onCreateGoal: (kotlinx.datetime.LocalDate) -> Unit,
    onMoveFile: (Int, Int) -> Unit,
    onGenreClick: (String) -> Unit,
    onAuthorClick: (Int?, String) -> Unit,
    onSeriesClick: (Int?, String) -> Unit,
    onFileClick: (String, String) -> Unit,
    onHistoryClick: (Int, Int?) -> Unit,
) {
    val book = state.book
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                BookCover(
                    localCoverPath = book.localCoverPath,
                    title = book.title,
                    size = BookCoverSize.Large,
                    remoteCoverUrl = book.coverUrl.takeIf { it.isNotBlank() },
                )
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(book.title, style = MaterialTheme.typography.titleLarge)
                    book.author?.let { author ->
                        Text(author, color = MaterialTheme.colorScheme.primary, modifier = Modifier.clickable { onAuthorClick(book.authorId, author) })
                    }
                    book.narrator?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                    // The number is appended after " #" when present, so "Foundation" with "2"
                    // shows "Foundation #2", and with no number it shows just "Foundation".
                    book.series?.takeIf { it.isNotBlank() }?.let { series ->
                        Text(
                            listOfNotNull(series, book.seriesNumber).joinToString(" #"),
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.clickable { onSeriesClick(book.seriesId, series) },
                        )
                    }
                    // The total duration is hidden when it is zero or unknown.
                    if (book.durationMs > 0) Text(formatDuration(book.durationMs))
                    state.estimatedFinishDate?.let { Text(it.toString(), style = MaterialTheme.typography.bodySmall) }
                }
            }
        }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onPlay) {
                    Icon(Icons.Default.PlayArrow, contentDescription = null)
                    Text(stringResource("queue_play_now"))
                }
                // A resume button, labelled with the saved position, appears once the book has
                // been started.
                if (book.positionMs > 0) {
                    OutlinedButton(onClick = { onPlayAt(book, book.positionMs) }) { Text(formatDuration(book.positionMs)) }
                }
                // Catalog books download from the server, third-party ones from their backend.
                if (!book.isDownloaded && (book.apiId != null || book.backendId != null)) {
                    OutlinedButton(onClick = onDownload) { Icon(Icons.Default.Download, contentDescription = null) }
                }
                // History receives the local id together with the catalog id, which may be null.
                OutlinedButton(onClick = { onHistoryClick(book.id, book.apiId) }) { Icon(Icons.Default.History, contentDescription = null) }
                OutlinedButton(onClick = onEnrich) { Text("Google Books") }
                // The goal button exists only when an estimated finish date is available, and it
                // passes that date on as the dialog's initial end date.
                state.estimatedFinishDate?.let { date ->
                    OutlinedButton(onClick = { onCreateGoal(date) }) { Text(stringResource("book_details_set_completion_goal")) }
                }
            }
        }
        // Genre chips open the genre; tag chips have no click action.
        if (book.genres.isNotEmpty() || state.tags.isNotEmpty()) {
            item {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    book.genres.forEach { genre -> AssistChip(onClick = { onGenreClick(genre) }, label = { Text(genre) }) }
                    state.tags.forEach { tag -> AssistChip(onClick = {}, label = { Text(tag) }) }
                }
            }
        }
        // A blank description is skipped along with a null one.
        book.description?.takeIf { it.isNotBlank() }?.let { description ->
            item { Text(description, style = MaterialTheme.typography.bodyMedium) }
        }
        if (state.audioFiles.isNotEmpty()) {
            item { HorizontalDivider() }
            // The reorder hint follows the same rule as the arrows below: a local book with more
            // than one audio file.
            if (book.contentPath != null && state.audioFiles.size > 1) {
                item { Text(stringResource("book_details_drag_to_reorder"), style = MaterialTheme.typography.labelSmall) }
            }
            // The "audio-" and "file-" prefixes keep keys from the two file lists distinct even
            // when both contain the same path. Paths must still be unique within each list.
            itemsIndexed(state.audioFiles, key = { _, file -> "audio-" + file.path }) { index, file ->
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(file.name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    Text(formatDuration(file.durationMs), style = MaterialTheme.typography.bodySmall)
                    // The order is written to the book's folder, so only local books can change it.
                    if (book.contentPath != null && state.audioFiles.size > 1) {
                        // The screen's onMoveFile removes the file at the first index and
                        // reinserts it at the second, so moving (2, 1) on [a, b, c] gives [a, c,
                        // b]. Up is disabled at index 0 and down at the last index, so the indices
                        // never leave the list.
                        IconButton(onClick = { onMoveFile(index, index - 1) }, enabled = index > 0) {
                            Icon(Icons.Default.ArrowUpward, contentDescription = stringResource("book_details_move_file_up"))
                        }
                        IconButton(onClick = { onMoveFile(index, index + 1) }, enabled = index < state.audioFiles.lastIndex) {
                            Icon(Icons.Default.ArrowDownward, contentDescription = stringResource("book_details_move_file_down"))
                        }
                    }
                }
            }
        }
        if (state.nonAudioFiles.isNotEmpty()) {
            item { HorizontalDivider() }
            // A tap passes both the file's path and its display name.
            items(state.nonAudioFiles, key = { "file-" + it.path }) { file ->
                Text(
                    file.name,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.fillMaxWidth().clickable { onFileClick(file.path, file.name) }.padding(vertical = 4.dp),
                )
            }
        }
    }
}

/** Edits the main text fields of a book; [onSave] gets the edited copy. */
@Composable
private fun BookEditDialog(book: Book, onDismiss: () -> Unit, onSave: (Book) -> Unit, onSubmit: ((Book) -> Unit)?) {
    // The fields are remembered per book instance, so they reload from the new book when a
    // different Book is passed in, for example after a reload.
    var title by remember(book) { mutableStateOf(book.title) }
    var author by remember(book) { mutableStateOf(book.author.orEmpty()) }
    var narrator by remember(book) { mutableStateOf(book.narrator.orEmpty()) }
    var series by remember(book) { mutableStateOf(book.series.orEmpty()) }
    var seriesNumber by remember(book) { mutableStateOf(book.seriesNumber.orEmpty()) }
    var description by remember(book) { mutableStateOf(book.description.orEmpty()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(book.title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Labels here are literal strings, unlike the localized button texts.
                OutlinedTextField(title, { title = it }, label = { Text("Title") }, singleLine = true)
                OutlinedTextField(author, { author = it }, label = { Text("Author") }, singleLine = true)
                OutlinedTextField(narrator, { narrator = it }, label = { Text("Narrator") }, singleLine = true)
                OutlinedTextField(series, { series = it }, label = { Text("Series") }, singleLine = true)
                OutlinedTextField(seriesNumber, { seriesNumber = it }, label = { Text("#") }, singleLine = true)
                OutlinedTextField(description, { description = it }, label = { Text("Description") }, minLines = 3)
            }
        },
        confirmButton = {
            val edited = {
                book.copy(
                    title = title.trim(),
                    author = author.trim().ifBlank { null },
                    narrator = narrator.trim().ifBlank { null },
                    series = series.trim().ifBlank { null },
                    seriesNumber = seriesNumber.trim().ifBlank { null },
                    description = description.trim().ifBlank { null },
                )
            }
            Row {
                // Catalog books can also send the edit to the server for review.
                if (onSubmit != null) {
                    // Submit follows the same rule as OK: it is disabled while the title is blank.
                    TextButton(onClick = { onSubmit(edited()) }, enabled = title.isNotBlank()) { Text(stringResource("save_and_submit")) }
                }
                // The edited copy is built at click time from the current field values. Every
                // field is trimmed, and the optional fields become null when blank, so clearing
                // "Narrator" removes the narrator rather than saving an empty string.
                TextButton(onClick = { onSave(edited()) }, enabled = title.isNotBlank()) { Text(stringResource("ok")) }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource("cancel")) } },
    )
}
