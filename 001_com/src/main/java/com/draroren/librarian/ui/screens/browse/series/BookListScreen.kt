package com.draroren.librarian.ui.screens.browse.series

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.navigation.NavController
import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.remote.PlaylistResponse
import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.domain.contributions.PendingContributionsManager
import com.draroren.librarian.domain.download.DownloadManager
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.components.BookActionSheet
import com.draroren.librarian.ui.components.ScopedBookTagDialog
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.screens.browse.BrowseFilterOption
import com.draroren.librarian.ui.screens.browse.ContributionEditDialog
import com.draroren.librarian.ui.screens.library.LibraryViewModel
import com.draroren.librarian.ui.util.isLandscape
import com.draroren.librarian.ui.util.stringResource
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

@Composable
fun BookListScreen(
    navController: NavController,
    seriesId: Int,
    seriesName: String,
    initialGenreId: Int? = null,
    bookListViewModel: BookListViewModel = koinInject(),
    downloadManager: DownloadManager = koinInject(),
    pendingContributionsManager: PendingContributionsManager = koinInject(),
    settingsManager: SettingsManager = koinInject(),
    libraryViewModel: LibraryViewModel = koinInject(),
    bookApi: BookApi = koinInject(),
    authViewModel: AuthViewModel = koinInject(),
    onOpenSettings: (String) -> Unit = {}
) {
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val uiState by bookListViewModel.uiState.collectAsState()
    // Tag labels from the loaded options plus the tags used in active filter modes,
    // de-duplicated and sorted case-insensitively.
    val tagIds = run {
        val tagLabels = uiState.tagOptions.map { it.label }
        // Filter mode keys are stored with a "tag:" prefix, e.g. "tag:Fantasy" becomes "Fantasy";
        // keys without the prefix pass through unchanged.
        val genreTagLabels = uiState.filters.modes.keys.map { key ->
            key.removePrefix("tag:")
        }
        (tagLabels + genreTagLabels)
            .distinctBy { it.lowercase() }
            .sortedBy { it.lowercase() }
            .map { BrowseFilterOption(BookListViewModel.tagFilterId(it), it) }
    }
    val settings by settingsManager.settings.collectAsState()
    val screenAuthState by authViewModel.state.collectAsState()

    val isLandscape = isLandscape()
    val listState = rememberLazyListState()
    val showSearchBar = uiState.isSearchVisible

    // Contribution edit dialog state - holds the book being edited
    var editingBook: Book? by remember { mutableStateOf(null) }

    // Scoped tag dialog state
    var taggingBook: Book? by remember { mutableStateOf(null) }

    // Track which book is showing the context menu
    var contextMenuBook: Book? by remember { mutableStateOf(null) }

    // Playlist picker state
    var showPlaylistPicker by remember { mutableStateOf(false) }
    var playlistPickerBook by remember { mutableStateOf<Book?>(null) }
    var availablePlaylists by remember { mutableStateOf<List<PlaylistResponse>>(emptyList()) }
    var isLoadingPlaylists by remember { mutableStateOf(false) }

    // Initialize ViewModel with series info
    LaunchedEffect(seriesId, seriesName) {
        // initialGenreId is not a key, so a new genre alone does not rerun initialization.
        bookListViewModel.initialize(seriesId, seriesName, initialGenreId)
    }

    // Restore scroll state.
    LaunchedEffect(Unit) {
        val (index, offset) = bookListViewModel.getSavedScrollState()
        // A saved position of (0, 0) is already the list's starting point, so no scroll is issued.
        if (index > 0 || offset > 0) listState.scrollToItem(index, offset)
    }

    // Save list scroll state on exit
    DisposableEffect(Unit) {
        onDispose {
            // Captured on dispose so returning to the screen can restore the position through the
            // effect above.
            bookListViewModel.saveScrollState(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset)
        }
    }
    LaunchedEffect(uiState.error) {
        uiState.error?.let { error ->
            snackbarHostState.showSnackbar(error)
            // showSnackbar suspends until the snackbar goes away, so the error is cleared only
            // afterwards. Clearing it lets an identical later error change the key and show again.
            // A different error arriving first cancels this run and restarts with the new one.
            bookListViewModel.clearError()
        }
    }

    LibrarianScaffold(
        topBar = {
            topBarContent(
                showSearchBar = showSearchBar,
                uiState = uiState,
                bookListViewModel = bookListViewModel,
                isLandscape = isLandscape,
                navController = navController,
                tagIds = tagIds,
                settings = settings,
                scope = scope,
                libraryViewModel = libraryViewModel,
                snackbarHostState = snackbarHostState
            )
        },
        snackbarHost = {
            snackbarContent(snackbarHostState = snackbarHostState)
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { paddingValues ->
        bodyContent(
            uiState = uiState,
            bookListViewModel = bookListViewModel,
            isLandscape = isLandscape,
            tagIds = tagIds,
            navController = navController,
            scope = scope,
            onOpenSettings = onOpenSettings,
            listState = listState,
            contextMenuBook = contextMenuBook,
            onContextMenuBook = { contextMenuBook = it },
            onEditBook = { editingBook = it },
            snackbarHostState = snackbarHostState,
            paddingValues = paddingValues
        )
    }

    // Delegated state cannot be smart-cast, so it is copied to a local val for the null check and
    // the lambdas below.
    val currentEditingBook = editingBook
    if (currentEditingBook != null) {
        ContributionEditDialog(
            book = currentEditingBook,
            onDismiss = { editingBook = null },
            onSave = { bookId, title, author, narrator, description, coverUrl, tagIds ->
                scope.launch {
                    try {
                        val proposal = pendingContributionsManager.createProposal(
                            bookId = bookId,
                            title = title,
                            author = author,
                            narrator = narrator,
                            description = description,
                            coverUrl = coverUrl,
                            tagIds = tagIds.ifEmpty { currentEditingBook.tagIds }
                        )
                        // An "approved" status means the edit applied directly; any other status
                        // is reported as waiting for review.
                        snackbarHostState.showSnackbar(
                            if (proposal.status == "approved") {
                                "Update saved"
                            } else {
                                "Edits submitted for librarian review"
                            }
                        )
                        // Cleared only on success; after a failure the dialog stays open so the
                        // same edits can be resubmitted.
                        editingBook = null
                    } catch (e: Exception) {
                        // Errors are told apart by searching the message text for a status code
                        // anywhere in it; a null message falls through to the generic text.
                        val message = e.message ?: ""
                        snackbarHostState.showSnackbar(
                            when {
                                message.contains("429") -> "Too many contributions - please wait a moment"
                                message.contains("409") -> "A pending edit already exists for this book"
                                else -> "Failed to submit edits"
                            }
                        )
                    }
                }
            }
        )
    }

    // Copied to a local val for the same smart-cast reason as the edit dialog.
    val currentTaggingBook = taggingBook
    if (currentTaggingBook != null) {
        val session = screenAuthState.user
        // No signed-in user is treated as a non-admin.
        val isAdmin = session?.isAdmin ?: false
        // No signed-in user means no locked groups.
        val lockedGroups = screenAuthState.user?.groups ?: emptyList()
        ScopedBookTagDialog(
            book = currentTaggingBook,
            isAdmin = isAdmin,
            lockedGroups = lockedGroups,
            onDismiss = { taggingBook = null },
            onSave = { scope, groupId, tags ->
                bookListViewModel.updateBookScopedTags(
                    book = currentTaggingBook,
                    scope = scope,
                    groupId = groupId,
                    tagNames = tags
                )
            }
        )
    }

    // Copied to a local val so the action lambdas keep the book even after the sheet resets
    // contextMenuBook.
    val currentContextMenuBook = contextMenuBook
    if (currentContextMenuBook != null) {
        // Books without an apiId fall back to their local id for queueing.
        val bookApiId = currentContextMenuBook.apiId ?: currentContextMenuBook.id
        val bookIsRead = currentContextMenuBook.isRead
        BookActionSheet(
            book = currentContextMenuBook,
            isRead = bookIsRead,
            onDismiss = { contextMenuBook = null },
            onToggleRead = { bookListViewModel.toggleRead(currentContextMenuBook) },
            onRemove = { bookListViewModel.removeBlockedBook(it) },
            extraActions = listOf(
                stringResource("search_tag_book") to {
                    // open scoped tag dialog
                    taggingBook = currentContextMenuBook
                },
                stringResource("search_add_to_queue") to {
                    libraryViewModel.addApiBookToQueue(
                        apiBookId = bookApiId,
                        title = currentContextMenuBook.title,
                        author = currentContextMenuBook.author,
                        coverUrl = currentContextMenuBook.coverUrl.takeIf { it.isNotBlank() }
                    )
                    // showSnackbar suspends, and the click handler is not a coroutine, so it runs
                    // in the screen scope.
                    scope.launch {
                        snackbarHostState.addToQueueSnackbar(currentContextMenuBook)
                    }
                },
                stringResource("search_add_to_playlist") to {
                    // The picker state lives in this screen and is set through these callbacks, so
                    // the picker dialog below can show after the action sheet is dismissed.
                    openPlaylistPicker(
                        book = currentContextMenuBook,
                        scope = scope,
                        playlistPickerBook = { playlistPickerBook = it },
                        showPlaylistPicker = { showPlaylistPicker = it },
                        availablePlaylists = { availablePlaylists = it },
                        isLoadingPlaylists = { isLoadingPlaylists = it },
                        bookApi = bookApi
                    )
                }
            )
        )
    }

    if (showPlaylistPicker) {
        AlertDialog(
            onDismissRequest = { showPlaylistPicker = false },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { showPlaylistPicker = false }) {
                    Text(stringResource("cancel"))
                }
            },
            title = { Text("add to playlist") },
            text = {
                playlistPickerContent(
                    scope = scope,
                    bookApi = bookApi,
                    isLoading = isLoadingPlaylists,
                    playlists = availablePlaylists,
                    book = playlistPickerBook,
                    snackbarHostState = snackbarHostState,
                    isLoadingPlaylists = { isLoadingPlaylists = it },
                    availablePlaylists = { availablePlaylists = it },
                    playlistPickerBook = { playlistPickerBook = it },
                    showPlaylistPicker = { showPlaylistPicker = it }
                )
            }
        )
    }
}
