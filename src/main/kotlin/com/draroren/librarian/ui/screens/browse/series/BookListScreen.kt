/*
 * Shows the books of one series as a scrollable list, with a top bar that switches to a search
 * field, sort and tag-filter controls, pull-to-refresh and dialogs for editing, tagging and adding
 * a book to the queue or a playlist. BookListScreen collects the view model's state flow once and
 * passes the State holder down, so each child reads the value itself. Dialog state is kept in
 * MutableState objects created in BookListScreen and handed to child callbacks: a long press
 * stores a book for the action sheet, and a suggest-edit stores one for the edit dialog.
 * BookListScreen shows the matching dialog while that value is non-null and clears it to close the
 * dialog. The view model is initialized with the series before anything else runs, the scroll
 * position is restored once on entry, and it is saved again on dispose.
 */
package com.draroren.librarian.ui.screens.browse.series

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.compose.rememberNavController
import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.remote.dto.AddBookToPlaylistRequest
import com.draroren.librarian.data.remote.dto.PlaylistDto
import com.draroren.librarian.di.appModule
import com.draroren.librarian.domain.auth.AuthState
import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.domain.contributions.ContributionSubmissionOutcome
import com.draroren.librarian.domain.contributions.PendingContributionsManager
import com.draroren.librarian.domain.download.DownloadManager
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.selectRandomBook
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.components.BookActionSheet
import com.draroren.librarian.ui.components.BookCollection
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianOverflowMenu
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.components.ScopedBookTagDialog
import com.draroren.librarian.ui.components.SearchBar
import com.draroren.librarian.ui.components.SortButtonWithFilters
import com.draroren.librarian.ui.components.landscapeCurveShape
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.screens.browse.BrowseFilterOption
import com.draroren.librarian.ui.screens.browse.BrowseFilterRow
import com.draroren.librarian.ui.screens.browse.ContributionEditDialog
import com.draroren.librarian.ui.screens.library.LibraryViewModel
import com.draroren.librarian.ui.theme.UiDimens
import com.draroren.librarian.ui.util.PullToRefreshWrapper
import com.draroren.librarian.ui.util.isLandscape
import com.draroren.librarian.ui.util.showDownloadFolderErrorSnackbar
import com.draroren.librarian.ui.util.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.compose.KoinApplication
import org.koin.compose.koinInject
import org.koin.core.KoinApplication

/**
 * Screen entry point. All collaborators default to Koin injection, so callers normally pass only
 * navigation and series arguments. The scaffold's top bar and body are built by the helpers below,
 * and the edit, tag, action-sheet and playlist dialogs are drawn after the scaffold, so they
 * appear over it whenever their state is set.
 */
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
    // One host is shared by every message on the screen: errors, queue and playlist results, and
    // contribution outcomes.
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // The State holder is kept in addition to the delegated value, because the child composables
    // take the holder and read it themselves.
    val uiStateHolder = bookListViewModel.uiState.collectAsState()
    val uiState by uiStateHolder
    // Tag labels from the loaded options plus the tags used in active filter modes,
    // de-duplicated and sorted case-insensitively.
    val tagIds = run {
        // Worked example: tag options ["Fantasy"] and mode keys ["tag:fantasy", "tag:Epic"] give
        // Fantasy, fantasy, Epic. distinctBy keeps the first spelling of each lowercase form, and
        // sorting yields Epic, Fantasy. A key without the prefix is used unchanged.
        val tagLabels = uiState.tagOptions.map { it.label }
        // Including filter-mode keys keeps a tag that is filtered on in the option list even when
        // the loaded tag options no longer contain it.
        val genreTagLabels = uiState.filters.modes.keys.map { key ->
            key.removePrefix("tag:")
        }
        (tagLabels + genreTagLabels)
            .distinctBy { it.lowercase() }
            .sortedBy { it.lowercase() }
            .map { BrowseFilterOption(BookListViewModel.tagFilterId(it), it) }
    }
    // Passed down as a holder so the overflow menu reads the random-book setting when it is
    // clicked, not when it is composed.
    val settingsHolder = settingsManager.settings.collectAsState()
    val screenAuthState by authViewModel.state.collectAsState()

    // Evaluated on every recomposition, so rotating the device switches layout, header height and
    // chip placement.
    val isLandscape = isLandscape()
    // Hoisted here so that the restore effect, the save-on-dispose effect and the book collection
    // all use the same list state.
    val listState = rememberLazyListState()
    val showSearchBar = uiState.isSearchVisible

    // Contribution edit dialog state - holds the book being edited
    val editingBookState = remember { mutableStateOf<Book?>(null) }
    // The delegate is read and written locally, and the State object itself goes to the list
    // content, whose suggest-edit callback sets it.
    var editingBook by editingBookState

    // Scoped tag dialog state
    var taggingBook: Book? by remember { mutableStateOf(null) }

    // Track which book is showing the context menu
    val contextMenuBookState = remember { mutableStateOf<Book?>(null) }
    // Set by a long press in the book collection. A non-null value shows BookActionSheet below.
    var contextMenuBook by contextMenuBookState

    // Playlist picker state
    val showPlaylistPickerState = remember { mutableStateOf(false) }
    // These four states are shared by bookListOpenPlaylistPicker, the picker dialog and
    // playlistActionClick. The playlist list persists for the life of this composition, so later
    // opens reuse it.
    var showPlaylistPicker by showPlaylistPickerState
    val playlistPickerBookState = remember { mutableStateOf<Book?>(null) }
    val availablePlaylistsState = remember { mutableStateOf<List<PlaylistDto>>(emptyList()) }
    val isLoadingPlaylistsState = remember { mutableStateOf(false) }

    // Initialize ViewModel with series info
    LaunchedEffect(seriesId, seriesName) {
        // seriesId and seriesName are the effect keys, so a change in either re-initializes the
        // view model. initialGenreId is not a key, so a change in it alone does not re-initialize.
        bookListViewModel.initialize(seriesId, seriesName, initialGenreId)
    }

    // Restore scroll state.
    LaunchedEffect(Unit) {
        // Runs once per entry into composition. A saved position of index 0 with offset 0 is
        // skipped because the list already starts there.
        val (index, offset) = bookListViewModel.getSavedScrollState()
        if (index > 0 || offset > 0) listState.scrollToItem(index, offset)
    }

    // Save list scroll state on exit
    DisposableEffect(Unit) {
        onDispose {
            // Reads the list state at disposal time, so the saved values are the last visible
            // position, not the one at entry.
            bookListViewModel.saveScrollState(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset)
        }
    }
    // Keyed on the error text. showSnackbar suspends until the snackbar goes away, so clearError
    // runs only afterwards. If a different error arrives meanwhile, this run is cancelled and
    // restarted for the new text.
    LaunchedEffect(uiState.error) {
        uiState.error?.let { error ->
            snackbarHostState.showSnackbar(error)
            bookListViewModel.clearError()
        }
    }

    // Zero content insets stop the scaffold from adding system-bar padding itself, so
    // paddingValues comes only from the scaffold's own slots.
    LibrarianScaffold(
        topBar = {
            bookListContent(
                showSearchBar = showSearchBar,
                bookListViewModel = bookListViewModel,
                landscape = isLandscape,
                uiState = uiStateHolder,
                navController = navController,
                tagOptions = tagIds,
                settings = settingsHolder,
                scope = scope,
                libraryViewModel = libraryViewModel,
                snackbarHostState = snackbarHostState
            )
        },
        snackbarHost = {
            bookListSnackbarHost(snackbarHostState = snackbarHostState)
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { paddingValues ->
        bookListRefreshableContent(
            paddingValues = paddingValues,
            landscape = isLandscape,
            tagOptions = tagIds,
            bookListViewModel = bookListViewModel,
            navController = navController,
            scope = scope,
            onOpenSettings = onOpenSettings,
            listState = listState,
            uiState = uiStateHolder,
            contextMenuBook = contextMenuBookState,
            editBook = editingBookState,
            snackbarHostState = snackbarHostState
        )
    }

    // Copying the delegate into a local gives a smart-cast non-null Book, and the save lambda
    // captures the book the dialog was opened for even if the state changes later.
    val currentEditingBook = editingBook
    if (currentEditingBook != null) {
        ContributionEditDialog(
            book = currentEditingBook,
            onDismiss = { editingBook = null },
            onSave = { bookId, title, author, narrator, description, coverUrl, tagIds ->
                scope.launch {
                    try {
                        // Null author, narrator and description become empty strings. Series and
                        // series number are taken from the book unchanged, since this dialog's
                        // callback does not supply them.
                        val outcome = pendingContributionsManager.submitContribution(
                            book = currentEditingBook,
                            newTitle = title,
                            newAuthor = author.orEmpty(),
                            newNarrator = narrator.orEmpty(),
                            newSeries = currentEditingBook.series.orEmpty(),
                            newSeriesNumber = currentEditingBook.seriesNumber.orEmpty(),
                            newDescription = description.orEmpty()
                        )
                        // A submitted edit waits for review; otherwise it stays saved locally and is retried.
                        snackbarHostState.showSnackbar(
                            if (outcome == ContributionSubmissionOutcome.SUBMITTED) {
                                "Edits submitted for librarian review"
                            } else {
                                "Update saved"
                            }
                        )
                        // Cleared only on success. When an exception is caught, the dialog stays
                        // open with the user's input.
                        editingBook = null
                    } catch (e: Exception) {
                        // A null message becomes empty, so neither substring matches and the
                        // generic text is shown. "429" is checked first, so a message containing
                        // both numbers gets the first text.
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

    val currentTaggingBook = taggingBook
    if (currentTaggingBook != null) {
        // With no signed-in user, the tag dialog gets isAdmin false and an empty group list.
        val session = screenAuthState.user
        val isAdmin = session?.isAdmin ?: false
        val lockedGroups = screenAuthState.user?.groups ?: emptyList()
        // groupId arrives as a string. toIntOrNull turns a non-numeric or empty value into null
        // before it reaches the view model.
        ScopedBookTagDialog(
            book = currentTaggingBook,
            isAdmin = isAdmin,
            lockedGroups = lockedGroups,
            onDismiss = { taggingBook = null },
            onSave = { tagScope, groupId, tags ->
                bookListUpdateTags(bookListViewModel, currentTaggingBook, tagScope, groupId?.toIntOrNull(), tags)
            }
        )
    }

    val currentContextMenuBook = contextMenuBook
    if (currentContextMenuBook != null) {
        // Books without an API id fall back to their local id, the same rule the queue-all menu
        // item uses.
        val bookApiId = currentContextMenuBook.apiId ?: currentContextMenuBook.id
        val bookIsRead = currentContextMenuBook.isRead
        // extraActions pairs a localized label with its action. Tagging and playlist actions only
        // set state, and the dialogs for them are composed elsewhere in this function.
        BookActionSheet(
            book = currentContextMenuBook,
            isRead = bookIsRead,
            onDismiss = { contextMenuBook = null },
            onToggleRead = { bookListViewModel.toggleRead(currentContextMenuBook) },
            onBlocked = { bookListViewModel.removeBlockedBook(it) },
            extraActions = listOf(
                stringResource("search_tag_book") to {
                    // open scoped tag dialog
                    taggingBook = currentContextMenuBook
                },
                stringResource("search_add_to_queue") to {
                    // A blank cover URL is passed as null, not as an empty string.
                    libraryViewModel.addApiBookToQueue(
                        apiBookId = bookApiId,
                        title = currentContextMenuBook.title,
                        author = currentContextMenuBook.author,
                        coverUrl = currentContextMenuBook.coverUrl.takeIf { it.isNotBlank() }
                    )
                    scope.launch {
                        ShowAddingToQueueMessage(snackbarHostState, "Added ${currentContextMenuBook.title} to queue")(this)
                    }
                },
                stringResource("search_add_to_playlist") to {
                    // Opens the picker for this book and loads playlists on first use. See
                    // bookListOpenPlaylistPicker.
                    bookListOpenPlaylistPicker(
                        book = currentContextMenuBook,
                        scope = scope,
                        playlistPickerBook = playlistPickerBookState,
                        showPlaylistPicker = showPlaylistPickerState,
                        availablePlaylists = availablePlaylistsState,
                        isLoadingPlaylists = isLoadingPlaylistsState,
                        bookApi = bookApi
                    )
                }
            )
        )
    }

    // The confirm slot is empty because choosing a playlist row performs the add directly. Cancel
    // and dismissal only hide the dialog and leave the picked book set.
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
                PlaylistPickerContent(
                    scope = scope,
                    bookApi = bookApi,
                    isLoadingPlaylists = isLoadingPlaylistsState,
                    availablePlaylists = availablePlaylistsState,
                    playlistPickerBook = playlistPickerBookState,
                    snackbarHostState = snackbarHostState,
                    showPlaylistPicker = showPlaylistPickerState
                )
            }
        )
    }
}

/**
 * The preview starts its own Koin application with the app module, so the injected defaults
 * resolve without a running app.
 */
@Preview @Composable fun BookListScreenPreview() =
    KoinApplication(application = previewKoinConfiguration) { BookListScreen(rememberNavController(), seriesId = 1, seriesName = "Mistborn") }

// Hands the current scroll position back to the view model when the screen leaves composition.
private fun DisposableEffectScope.BookListScreenOnDispose(viewModel: BookListViewModel, listState: LazyListState): DisposableEffectResult = onDispose {
            // Named arguments make the index-then-offset order explicit, matching what
            // getSavedScrollState returns and scrollToItem expects.
            viewModel.saveScrollState(
                index = listState.firstVisibleItemIndex,
                offset = listState.firstVisibleItemScrollOffset
            )
        }

// Accessors for the screen's state delegates.
private inline fun bookListUiStateOf(uiState: State<BookListUiState>): BookListUiState = uiState.value

/**
 * Unlike the other holders, settings are typed nullable here, and callers must handle a null
 * value.
 */
private inline fun appSettingsOf(settings: State<AppSettings?>): AppSettings? = settings.value

private inline fun authStateOf(authState: State<AuthState>): AuthState = authState.value

private inline fun editBookOf(editBook: MutableState<Book?>): Book? = editBook.value

/**
 * Each setter writes the state's value, which recomposes every reader of that state.
 */
private inline fun setEditBook(editBook: MutableState<Book?>, value: Book?) {
    editBook.value = value
}

private inline fun tagBookOf(tagBook: MutableState<Book?>): Book? = tagBook.value

private inline fun setTagBook(tagBook: MutableState<Book?>, value: Book?) {
    tagBook.value = value
}

private inline fun contextMenuBookOf(contextMenuBook: MutableState<Book?>): Book? = contextMenuBook.value

private inline fun setContextMenuBook(contextMenuBook: MutableState<Book?>, value: Book?) {
    contextMenuBook.value = value
}

/**
 * The picker flag and book are separate states, because the book must survive the dialog closing
 * until playlistActionClick finishes its request.
 */
private inline fun showPlaylistPickerOf(showPlaylistPicker: MutableState<Boolean>): Boolean = showPlaylistPicker.value

private inline fun setShowPlaylistPicker(showPlaylistPicker: MutableState<Boolean>, value: Boolean) {
    showPlaylistPicker.value = value
}

private inline fun playlistPickerBookOf(playlistPickerBook: MutableState<Book?>): Book? = playlistPickerBook.value

private inline fun setPlaylistPickerBook(playlistPickerBook: MutableState<Book?>, value: Book?) {
    playlistPickerBook.value = value
}

private inline fun availablePlaylistsOf(availablePlaylists: MutableState<List<PlaylistDto>>): List<PlaylistDto> = availablePlaylists.value

private inline fun setAvailablePlaylists(availablePlaylists: MutableState<List<PlaylistDto>>, value: List<PlaylistDto>) {
    availablePlaylists.value = value
}

private inline fun isLoadingPlaylistsOf(isLoadingPlaylists: MutableState<Boolean>): Boolean = isLoadingPlaylists.value

private inline fun setIsLoadingPlaylists(isLoadingPlaylists: MutableState<Boolean>, value: Boolean) {
    isLoadingPlaylists.value = value
}

// Default callback that ignores the given text.
private fun bookListIgnoreText(value: String) = Unit

/**
 * Forwards each keystroke to the view model. Filtering happens there, not in this composable.
 */
private inline fun bookListSearchChanged(viewModel: BookListViewModel, query: String) = viewModel.updateSearchQuery(query)

/**
 * Named wrapper so the remembered sort callback in topAppBarActions keeps a stable body.
 */
private fun onSortOrderSelected(
    bookListViewModel: BookListViewModel,
    sortOrder: BookSortOrder
) {
    bookListViewModel.updateSortOrder(sortOrder)
}

/**
 * With launchSingleTop, navigating to a destination that is already on top of the back stack
 * reuses it instead of pushing a second copy.
 */
private fun navigateSingleTop(navOptions: NavOptionsBuilder) {
    navOptions.launchSingleTop = true
}

/**
 * Extra entries appended to the shared overflow menu. The random and queue items call onDismiss
 * before acting, while Refresh starts the refresh first. Every item is followed by a divider.
 */
@Composable
private fun ColumnScope.bookListOverflowMenuItems(
    uiState: State<BookListUiState>,
    settings: State<AppSettings>,
    navController: NavController,
    scope: CoroutineScope,
    libraryViewModel: LibraryViewModel,
    bookListViewModel: BookListViewModel,
    snackbarHostState: SnackbarHostState,
    onDismiss: () -> Unit
) {
    DropdownMenuItem(
        text = { Text("Random book") },
        onClick = {
            onDismiss()
            val book = selectRandomBook(
                uiState.value.books,
                settings.value.randomSeriesProgressionOnly
            )
            if (book != null) {
                navController.navigate(
                    Screen.bookDetails(
                        bookId = book.id
                    )
                )
            } else {
                scope.launch { snackbarHostState.showSnackbar("No books available") }
            }
        }
    )
    HorizontalDivider()
    DropdownMenuItem(
        text = { Text("Queue all") },
        onClick = {
            onDismiss()
            uiState.value.books.forEach { book ->
                // Books without an API id are queued by their local id.
                val identifier = book.apiId ?: book.id
                // Queues every loaded book one at a time. A list filtered by search or tags queues
                // only what is currently in state.
                libraryViewModel.addApiBookToQueue(
                    apiBookId = identifier,
                    title = book.title,
                    author = book.author,
                    coverUrl = book.coverUrl.ifBlank { null }
                )
            }
            scope.launch {
                // The count is read from the state again when the coroutine runs, not captured at
                // click time.
                snackbarHostState.showSnackbar("Added ${uiState.value.books.size} books to queue")
            }
        }
    )
    HorizontalDivider()
    // Refreshes without clearing the list. Progress shows through isRefreshing in the header and
    // the pull-to-refresh wrapper.
    DropdownMenuItem(
        text = { Text("Refresh") },
        onClick = {
            bookListViewModel.refreshBooksInBackground()
            onDismiss()
        },
        leadingIcon = { Icon(Icons.Default.Refresh, contentDescription = "Refresh series") }
    )
    HorizontalDivider()
}

@Composable
private fun SearchIconComposable(modifier: Modifier) {
    Icon(Icons.Default.Search, contentDescription = null, modifier = modifier)
}

@Composable
private fun RowScope.topAppBarActions(
    bookListViewModel: BookListViewModel,
    tagOptions: List<BrowseFilterOption>,
    navController: NavController,
    uiState: State<BookListUiState>,
    settings: State<AppSettings>,
    scope: CoroutineScope,
    libraryViewModel: LibraryViewModel,
    snackbarHostState: SnackbarHostState,
) {
    // Each lambda is remembered per view model, so its identity stays stable across recompositions
    // and unchanged buttons can skip recomposition.
    IconButton(
        onClick =
            remember(bookListViewModel) {
                { bookListViewModel.toggleFavorite() }
            },
    ) {
        // The star reflects isFavorite from the current state. toggleFavorite flips it in the view
        // model.
        FavoriteIcon(uiState)
    }
    IconButton(
        onClick =
            remember(bookListViewModel) {
                { bookListViewModel.setSearchVisible(true) }
            },
    ) { SearchIconComposable(modifier = Modifier) }
    // Offers every enum constant in declaration order. displayName is remembered without a key
    // because sortOrderLabel depends only on its argument. cycleFilter is the same callback the
    // portrait chip row uses, so both controls change the same filter state.
    SortButtonWithFilters(
        currentSort = bookListUiStateOf(uiState).sortOrder,
        options = BookSortOrder.values().toList(),
        displayName =
            remember {
                { order: BookSortOrder -> sortOrderLabel(order) }
            },
        onSortSelected =
            remember(bookListViewModel) {
                { order: BookSortOrder -> onSortOrderSelected(bookListViewModel, order) }
            },
        filterOptions = tagOptions,
        filterState = bookListUiStateOf(uiState).filters,
        onCycleFilter = remember(bookListViewModel) { bookListViewModel::cycleFilter },
    )
    LibrarianOverflowMenu(
        onNavigateToSettings =
            remember(navController) {
                {
                    // Settings opens single-top so repeated taps do not stack copies. Look and
                    // feel navigates without that option.
                    navController.navigate(Screen.Settings.route) {
                        navigateSingleTop(this)
                    }
                }
            },
        onNavigateToLookAndFeel =
            remember(navController) {
                { navController.navigate(Screen.LookAndFeel.route) }
            },
        extraItems = { onDismiss ->
            bookListOverflowMenuItems(
                uiState = uiState,
                settings = settings,
                navController = navController,
                scope = scope,
                libraryViewModel = libraryViewModel,
                bookListViewModel = bookListViewModel,
                snackbarHostState = snackbarHostState,
                onDismiss = onDismiss,
            )
        },
    )
}

/**
 * Top bar content: the search field while search is visible, otherwise the curved app bar with
 * series title, back button and actions.
 */
@Composable
fun bookListContent(
    showSearchBar: Boolean,
    bookListViewModel: BookListViewModel,
    landscape: Boolean,
    uiState: State<BookListUiState>,
    navController: NavController,
    tagOptions: List<BrowseFilterOption>,
    settings: State<AppSettings>,
    scope: CoroutineScope,
    libraryViewModel: LibraryViewModel,
    snackbarHostState: SnackbarHostState,
) {
    if (showSearchBar) {
        // The placeholder is formatted with the series name from the current state.
        SearchBar(
            query = bookListUiStateOf(uiState).searchQuery,
            onQueryChange =
                remember(bookListViewModel) {
                    { query: String -> bookListSearchChanged(bookListViewModel, query) }
                },
            onClose =
                remember(bookListViewModel) {
                    {
                        // Closing also clears the query, so hiding the field leaves no hidden
                        // search text applied to the list.
                        bookListViewModel.setSearchVisible(false)
                        bookListViewModel.updateSearchQuery("")
                    }
                },
            placeholder = stringResource("book_list_search_hint", bookListUiStateOf(uiState).seriesName),
        )
    } else {
        // The bottom corners use the same curve radius as the body shape, so the bar and the
        // header underlay line up.
        ExpressivePrimaryTopAppBar(
            title = { SeriesNameAndCount(landscape = landscape, uiState = uiState) },
            modifier =
                if (landscape) {
                    // Landscape fixes the bar height to the landscape underlay height. Portrait
                    // keeps the bar's own height.
                    Modifier.height(UiDimens.underlayHeightLandscape)
                } else {
                    Modifier
                },
            navigationIcon = { BackButton(navController = navController) },
            actions = {
                topAppBarActions(
                    bookListViewModel,
                    tagOptions,
                    navController,
                    uiState,
                    settings,
                    scope,
                    libraryViewModel,
                    snackbarHostState,
                )
            },
            shape =
                RoundedCornerShape(
                    bottomStart = UiDimens.curveRadius,
                    bottomEnd = UiDimens.curveRadius,
                ),
        )
    }
}

@Composable
fun bookListSnackbarHost(snackbarHostState: SnackbarHostState) {
    // Kept as a named composable so the scaffold slot passes only the shared host state.
    SnackbarHost(snackbarHostState)
}

/**
 * These helpers take no lambda parameters, so inlining gives no benefit and the compiler would
 * warn. The suppression silences that warning.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun openBookDetails(
    navController: NavController,
    it: Book,
) = navController.navigate(Screen.bookDetails(bookId = it.id))

@Suppress("NOTHING_TO_INLINE")
private inline fun selectContextMenuBook(
    contextMenuBook: MutableState<Book?>,
    it: Book,
) = setContextMenuBook(contextMenuBook, it)

@Suppress("NOTHING_TO_INLINE")
private inline fun selectEditBook(
    editBook: MutableState<Book?>,
    it: Book,
) = setEditBook(editBook, it)

/**
 * Launched on the given scope, so the snackbar outlives the click callback. onOpenSettings runs
 * only when the snackbar helper returns true.
 */
private fun CoroutineScope.showErrorSnackbar(
    snackbarHostState: SnackbarHostState,
    onOpenSettings: suspend () -> Unit,
    error: String?,
) {
    launch {
        if (showDownloadFolderErrorSnackbar(snackbarHostState, error)) onOpenSettings()
    }
}

/**
 * Wraps the body in pull-to-refresh. The spinner follows isRefreshing, and a pull starts the same
 * background refresh as the overflow item.
 */
@Composable
private fun bookListRefreshableContent(
    paddingValues: PaddingValues,
    landscape: Boolean,
    tagOptions: List<BrowseFilterOption>,
    bookListViewModel: BookListViewModel,
    navController: NavController,
    scope: CoroutineScope,
    onOpenSettings: (String) -> Unit,
    listState: androidx.compose.foundation.lazy.LazyListState,
    uiState: androidx.compose.runtime.State<BookListUiState>,
    contextMenuBook: MutableState<Book?>,
    editBook: MutableState<Book?>,
    snackbarHostState: SnackbarHostState
) {
    // The refresh lambda is remembered per view model to keep a stable identity for the wrapper.
    PullToRefreshWrapper(
        isRefreshing = uiState.value.isRefreshing,
        onRefresh = remember(bookListViewModel) { { bookListViewModel.refreshBooksInBackground() } }
    ) {
        bookListScreenContent(
            paddingValues = paddingValues,
            landscape = landscape,
            tagOptions = tagOptions,
            bookListViewModel = bookListViewModel,
            navController = navController,
            scope = scope,
            onOpenSettings = onOpenSettings,
            listState = listState,
            uiState = uiState,
            contextMenuBook = contextMenuBook,
            editBook = editBook,
            snackbarHostState = snackbarHostState
        )
    }
}

@Composable
private fun bookListScreenContent(
    paddingValues: PaddingValues,
    landscape: Boolean,
    tagOptions: List<BrowseFilterOption>,
    bookListViewModel: BookListViewModel,
    navController: NavController,
    scope: CoroutineScope,
    onOpenSettings: (String) -> Unit,
    listState: androidx.compose.foundation.lazy.LazyListState,
    uiState: androidx.compose.runtime.State<BookListUiState>,
    contextMenuBook: MutableState<Book?>,
    editBook: MutableState<Book?>,
    snackbarHostState: SnackbarHostState
) {
    // Children of a Box draw in order. The primary-colored underlay, header height tall, is drawn
    // first, then the clipped Surface on top, so the primary color shows through where the curve
    // shape cuts the Surface's corners.
    Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Box(
            modifier = Modifier
                .padding(paddingValues)
                .fillMaxWidth()
                .height(UiDimens.headerUnderlayHeight(landscape))
                .background(MaterialTheme.colorScheme.primary)
        )
        // The curve shape is applied both as a clip and as the Surface shape, so the list content
        // is cut to it as well as the background. Consuming paddingValues stops nested content
        // from applying the same insets again.
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .consumeWindowInsets(paddingValues)
                .clip(landscapeCurveShape(landscape)),
            shape = landscapeCurveShape(landscape),
            color = MaterialTheme.colorScheme.background,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp
        ) {
            BookListContent(
                landscape = landscape,
                tagOptions = tagOptions,
                bookListViewModel = bookListViewModel,
                navController = navController,
                scope = scope,
                onOpenSettings = onOpenSettings,
                lazyListState = listState,
                uiState = uiState,
                contextMenuBook = contextMenuBook,
                editBook = editBook,
                snackbarHostState = snackbarHostState
            )
        }
    }
}

/**
 * Starts the submission and clears the edit state right away, without waiting for the result.
 * Unlike the inline dialog handler, it passes genres and reports no outcome.
 */
private fun bookListEditSubmit(
    scope: CoroutineScope,
    pendingContributionsManager: PendingContributionsManager,
    book: Book,
    editBook: MutableState<Book?>,
    title: String,
    author: String,
    narrator: String,
    series: String,
    seriesNumber: String,
    description: String,
    genres: List<String>
) {
    // The launch returns immediately, and any exception from submitContribution surfaces in the
    // coroutine, not here.
    scope.launch {
        pendingContributionsManager.submitContribution(
            book = book,
            newTitle = title,
            newAuthor = author,
            newNarrator = narrator,
            newSeries = series,
            newSeriesNumber = seriesNumber,
            newDescription = description,
            newGenres = genres
        )
    }
    editBook.value = null
}

/**
 * The view model takes tags before scope and group, so the argument order differs from this
 * function's parameters.
 */
private fun bookListUpdateTags(
    bookListViewModel: BookListViewModel,
    book: Book,
    tagScope: String,
    groupId: Int?,
    tags: List<String>
) {
    // groupId is already an Int or null here, because the dialog callback converts it with
    // toIntOrNull.
    bookListViewModel.updateBookTags(book, tags, tagScope, groupId)
}

private fun bookListSetTagBook(book: Book, tagBook: MutableState<Book?>) {
    // Setting a book opens the scoped tag dialog wherever this state is observed.
    tagBook.value = book
}

private fun bookListOpenPlaylistPicker(
    book: Book,
    scope: CoroutineScope,
    playlistPickerBook: MutableState<Book?>,
    showPlaylistPicker: MutableState<Boolean>,
    availablePlaylists: MutableState<List<PlaylistDto>>,
    isLoadingPlaylists: MutableState<Boolean>,
    bookApi: BookApi
) {
    // The book and dialog flag are set before any fetch, so the dialog appears at once and shows
    // the spinner while loading.
    playlistPickerBook.value = book
    showPlaylistPicker.value = true
    // Playlists are fetched only while none have been loaded yet.
    if (availablePlaylists.value.isEmpty()) {
        isLoadingPlaylists.value = true
        scope.launch {
            // getOrNull turns a failed result into null, which becomes an empty list, and the
            // picker then shows its no-playlists text.
            availablePlaylists.value = bookApi.getPlaylists().getOrNull()?.playlists ?: emptyList()
            // Runs after the assignment, so the spinner is replaced by either the list or the
            // empty message.
            isLoadingPlaylists.value = false
        }
    }
}

@Composable
private fun bookListPlaylistPickerDismiss(showPlaylistPicker: MutableState<Boolean>) {
    // The click lambda is remembered with no key, so it keeps the first State object it was given.
    TextButton(
        onClick = remember { { showPlaylistPicker.value = false } },
        content = { Text("Cancel") }
    )
}

private fun LazyListScope.bookListPlaylistItems(
    availablePlaylists: MutableState<List<PlaylistDto>>,
    scope: CoroutineScope,
    bookApi: BookApi,
    playlistPickerBook: MutableState<Book?>,
    snackbarHostState: SnackbarHostState,
    showPlaylistPicker: MutableState<Boolean>
) {
    // Button-style rows labelled by playlistLabel with name and item count. Picking one goes
    // through playlistActionClick.
    items(availablePlaylists.value) { playlist ->
        TextButton(
            onClick = { playlistActionClick(scope, playlistPickerBook, bookApi, playlist, snackbarHostState, showPlaylistPicker) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(playlistLabel(playlist))
        }
    }
}

// Body of the playlist picker: a spinner while loading, a message when there are
// no playlists, otherwise the selectable list of playlists.
@Composable
private fun PlaylistPickerContent(
    scope: CoroutineScope,
    bookApi: BookApi,
    isLoadingPlaylists: MutableState<Boolean>,
    availablePlaylists: MutableState<List<PlaylistDto>>,
    playlistPickerBook: MutableState<Book?>,
    snackbarHostState: SnackbarHostState,
    showPlaylistPicker: MutableState<Boolean>
) {
    // Loading is checked before emptiness, so an empty list during a fetch shows the spinner, not
    // the no-playlists text.
    if (isLoadingPlaylists.value) {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator()
        }
    } else if (availablePlaylists.value.isEmpty()) {
        Text(stringResource("book_list_no_playlists"))
    } else {
        // Rows come from playlistItems, which shows the plain name without a count.
        LazyColumn {
            playlistItems(
                availablePlaylists,
                scope,
                bookApi,
                playlistPickerBook,
                snackbarHostState,
                showPlaylistPicker
            )
        }
    }
}

private fun LazyListScope.playlistItems(
    availablePlaylists: MutableState<List<PlaylistDto>>,
    scope: CoroutineScope,
    bookApi: BookApi,
    playlistPickerBook: MutableState<Book?>,
    snackbarHostState: SnackbarHostState,
    showPlaylistPicker: MutableState<Boolean>
) {
    // The selection lambda is built per row and captures that row's playlist.
    items(availablePlaylists.value) { playlist ->
        val playlistSelection = {
            playlistActionClick(scope, playlistPickerBook, bookApi, playlist, snackbarHostState, showPlaylistPicker)
        }

        // Rows are clickable only while a book is picked. After playlistActionClick clears the
        // book, the rows stop responding.
        ListItem(
            headlineContent = {
                Text(playlist.name)
            },
            modifier = Modifier.clickable(
                enabled = playlistPickerBook.value !== null
            ) {
                playlistSelection.invoke()
            }
        )
        HorizontalDivider()
    }
}

// Koin setup used by the preview.
private val previewKoinConfiguration: KoinApplication.() -> Unit = {
    modules(appModule)
}

// Header row with the series name, the book count and a progress indicator while refreshing.
@Composable
private fun SeriesNameAndCount(landscape: Boolean, uiState: State<BookListUiState>) {
    // The name column and the refresh spinner sit side by side, 8 dp apart, vertically centered.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // One line with ellipsis keeps long series names from growing the header. Landscape
            // uses a smaller font to fit the shorter bar.
            val seriesName = uiState.value.seriesName
            Text(
                text = seriesName,
                fontWeight = FontWeight.Bold,
                fontSize = if (landscape) 20.sp else 24.sp,
                color = MaterialTheme.colorScheme.onPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Falls back to the number of loaded books when the total is unknown.
            val totalBooks =
                uiState.value.totalBooks
                    ?: uiState.value.books.size
            // Example: totalBooks null with 12 books loaded shows 12, while totalBooks 20 shows 20
            // even if only 12 are loaded.
            Text(
                text = stringResource("book_list_book_count", totalBooks),
                fontSize = 14.sp,
                color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.7f),
            )
        }
        // Lets a background refresh show in the header even when the pull-to-refresh indicator is
        // not visible.
        val isRefreshing = uiState.value.isRefreshing
        if (isRefreshing) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp,
            )
        }
    }
}

@Composable
private fun BackButton(navController: NavController) {
    // Remembered per NavController. A click pops one entry off the back stack.
    val onClick: () -> Unit = remember(navController) { { navController.popBackStack() } }
    IconButton(onClick = onClick) {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource("book_list_back_cd"),
            tint = MaterialTheme.colorScheme.onPrimary,
        )
    }
}

@Composable
private fun FavoriteIcon(uiState: State<BookListUiState>) {
    // Filled or outlined star, with a content description for the action a tap would take. The
    // outline is dimmed to 70% alpha.
    val isFavorite = uiState.value.isFavorite
    Icon(
        imageVector = if (isFavorite) Icons.Default.Star else Icons.Default.StarBorder,
        contentDescription =
            if (isFavorite) {
                stringResource("book_list_remove_favorite_cd")
            } else {
                stringResource("book_list_add_favorite_cd")
            },
        tint = if (isFavorite) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.7f),
    )
}

/**
 * Used both for the menu entries and, through the remembered lambda, for the current-sort label.
 */
private fun sortOrderLabel(order: BookSortOrder): String = order.displayName

// Renders the body of the book list: applied filter chips, then a loading, empty or
// populated state, with the book collection and its callbacks wired to navigation,
// the context menu, the edit dialog and the error snackbar.
//
@Composable
private fun BookListContent(
    landscape: Boolean,
    tagOptions: List<BrowseFilterOption>,
    bookListViewModel: BookListViewModel,
    navController: NavController,
    scope: CoroutineScope,
    onOpenSettings: (String) -> Unit,
    lazyListState: LazyListState,
    uiState: State<BookListUiState>,
    contextMenuBook: MutableState<Book?>,
    editBook: MutableState<Book?>,
    snackbarHostState: SnackbarHostState
) {
    // Body column: optional chip row, then a weighted area that fills the remaining height.
    Column(
        modifier = Modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Filter chips are only shown in portrait; landscape shows them elsewhere.
        if (!landscape && tagOptions.isNotEmpty()) {
            BrowseFilterRow(
                tags = tagOptions,
                activeFilters = uiState.value.filters,
                onCycleFilter = bookListViewModel::cycleFilter
            )
        }

        when {
            // Loading wins over empty, so an empty list during the first load shows a spinner
            // rather than the no-books message.
            uiState.value.isLoading -> {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            }

            // Shown once loading ends with no books. The second line names the series from the
            // current state.
            uiState.value.books.isEmpty() -> {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(
                            text = stringResource("book_list_no_books_found"),
                            style = MaterialTheme.typography.headlineSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Text(
                            text = stringResource(
                                "book_list_no_books_in_series",
                                uiState.value.seriesName
                            ),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }

            else -> {
                // The collection fills the remaining height. Long press stores the book for
                // BookActionSheet, and suggest-edit stores it for ContributionEditDialog. A
                // missing download folder goes to showErrorSnackbar, whose settings action opens
                // the downloads section. Landscape padding is uneven (8 dp start and top, 16 dp
                // end), while portrait pads 16 dp on each side.
                BookCollection(
                    uiState.value.books,
                    false,
                    onBookClick = { book ->
                        openBookDetails(navController, book)
                    },
                    modifier = Modifier
                        .weight(1f)
                        .then(
                            if (landscape) {
                                Modifier.padding(start = 8.dp, top = 8.dp, end = 16.dp)
                            } else {
                                Modifier.padding(horizontal = 16.dp)
                            }
                        ),
                    onBookLongClick = { book ->
                        contextMenuBook.value = book
                    },
                    onBookSuggestEdit = { book ->
                        editBook.value = book
                    },
                    onDownloadDirectoryNotSet = { error ->
                        scope.showErrorSnackbar(snackbarHostState, { onOpenSettings("downloads") }, error)
                    },
                    contentPadding = PaddingValues(vertical = 16.dp),
                    listState = lazyListState
                )
            }
        }
    }
}

/** Adds the picked book to [playlist] on the server, reports the result and closes the picker. */
internal fun playlistActionClick(
    scope: CoroutineScope,
    playlistPickerBook: MutableState<Book?>,
    bookApi: BookApi,
    playlist: PlaylistDto,
    snackbarHostState: SnackbarHostState,
    showPlaylistPicker: MutableState<Boolean>,
) {
    // With no picked book the click does nothing and the picker stays open.
    val book = playlistPickerBook.value ?: return
    // The picker closes before the request starts, so the dialog does not wait on the network.
    showPlaylistPicker.value = false
    scope.launch {
        // Uses the API id when present, otherwise the local id, the same as queueing. Only the
        // Result's success flag is kept, and any error detail is dropped.
        val added = bookApi.addBookToPlaylist(playlist.id, AddBookToPlaylistRequest(book.apiId ?: book.id)).isSuccess
        snackbarHostState.showSnackbar(if (added) "Added to ${playlist.name}" else "Could not add to ${playlist.name}")
        // Cleared after the snackbar returns, so the picked book stays set until the user has seen
        // the result.
        playlistPickerBook.value = null
    }
}

/** Row label of a playlist in the picker: its name and how many books it holds. */
internal fun playlistLabel(playlist: PlaylistDto): String = "${playlist.name} (${playlist.itemCount})"
