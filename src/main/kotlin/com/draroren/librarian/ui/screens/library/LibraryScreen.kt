/*
 * Draws the library screen and drives it from the library view model, a folder-browser view model
 * the screen creates itself, and a match view model. Screen-local MutableStates hold the selection
 * and say which book each dialog is for; a non-null book opens its dialog, and null closes it. The
 * top bar shows bulk actions while books are selected and the normal controls otherwise. The body
 * picks a spinner, folder view, empty state, series list, grid or list, in that order of
 * precedence. The helpers at the end change the selection state and then clear it; the screen and
 * the selection buttons call them.
 */
package com.draroren.librarian.ui.screens.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallSplit
import androidx.compose.material.icons.automirrored.filled.Label
import androidx.compose.material.icons.automirrored.filled.Notes
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.automirrored.filled.PlaylistPlay
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Merge
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.ViewList
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.domain.download.DownloadManager
import com.draroren.librarian.domain.local.LocalLibraryBrowser
import com.draroren.librarian.domain.local.LocalScanner
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.BookStatus
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.components.BookActionSheet
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianOverflowMenu
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.components.ScopedBookTagDialog
import com.draroren.librarian.ui.navigation.CommunityNavigationGate
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.screens.library.components.cards.StorageInfoCard
import com.draroren.librarian.ui.screens.library.components.cards.TodayListeningCard
import com.draroren.librarian.ui.screens.library.components.controls.LibraryControlsRow
import com.draroren.librarian.ui.screens.library.components.controls.LibrarySearchField
import com.draroren.librarian.ui.screens.library.components.controls.LibrarySortPopup
import com.draroren.librarian.ui.screens.library.components.dialogs.EnhancedMatchDialog
import com.draroren.librarian.ui.screens.library.components.dialogs.FindCoverDialog
import com.draroren.librarian.ui.screens.library.components.dialogs.MatchConflictDialog
import com.draroren.librarian.ui.screens.library.matching.BookMatchViewModel
import com.draroren.librarian.ui.screens.library.matching.MatchMode
import com.draroren.librarian.ui.screens.library.components.dialogs.LibraryContextMenuItem
import com.draroren.librarian.ui.screens.library.components.dialogs.QueueManagerDialog
import com.draroren.librarian.ui.screens.library.components.views.FolderBrowserView
import com.draroren.librarian.ui.screens.library.components.views.LibraryEmptyStateView
import com.draroren.librarian.ui.screens.library.components.views.LibrarySeriesGroupedList
import com.draroren.librarian.ui.util.PullToRefreshWrapper
import com.draroren.librarian.ui.util.getString
import com.draroren.librarian.ui.util.stringResource
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/** Filter chips of the library; the names are the ones the library query knows. */
private val LIBRARY_FILTERS = listOf("All", "Reading", "Finished", "Not Started", "Downloads")

/**
 * Library route: the books of the content folder as grid, list, series groups or folders, with
 * search, filters, sort, multi-select bulk actions and a long-press menu per book.
 */
@Composable
fun LibraryScreen(
    navController: NavController,
    libraryViewModel: LibraryViewModel = koinInject(),
) {
    val libraryBrowser: LocalLibraryBrowser = koinInject()
    val settingsManager: SettingsManager = koinInject()
    val localScanner: LocalScanner = koinInject()
    val downloadManager: DownloadManager = koinInject()
    // Every dependency comes from Koin, so tests can replace them through the Koin module and not
    // through parameters.
    val bookMatchViewModel: BookMatchViewModel = koinInject()
    // Nothing registers the folder browser's view model; the screen owns one for its lifetime.
    val fileVm = remember { FileLibraryViewModel(libraryBrowser, settingsManager) }
    // fileVm is not held by a ViewModelStore, so the screen calls onCleared itself when it leaves
    // composition; without this the folder browser's work would outlive the screen.
    DisposableEffect(fileVm) { onDispose { fileVm.onCleared() } }

    // uiState stays a State object so lambdas and derivedStateOf can read the latest value. state
    // is the value seen by this composition only.
    val uiState = libraryViewModel.uiState.collectAsState()
    val fileState = fileVm.uiState.collectAsState()
    val coverLookupInProgress by libraryViewModel.coverLookupInProgress.collectAsState()
    val state = uiState.value

    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val gridState = rememberLazyGridState()
    val listState = rememberLazyListState()

    // These four are plain MutableState objects, not delegated vars, because they are passed to
    // helpers that write them; a by-delegate could not be passed that way.
    val isSelectionMode = remember { mutableStateOf(false) }
    val showSearchPopup = remember { mutableStateOf(false) }
    val selectedBookIds = remember { mutableStateOf(emptySet<Int>()) }
    val bookContextMenuBook = remember { mutableStateOf<Book?>(null) }
    var coverDialogBook by remember { mutableStateOf<Book?>(null) }
    var actionSheetBook by remember { mutableStateOf<Book?>(null) }
    var taggingBook by remember { mutableStateOf<Book?>(null) }
    var deletingBook by remember { mutableStateOf<Book?>(null) }
    var showSortPopup by remember { mutableStateOf(false) }
    var showQueueDialog by remember { mutableStateOf(false) }
    var showMatchDialog by remember { mutableStateOf(false) }
    val matchState by bookMatchViewModel.uiState.collectAsState()
    // The selected books are rebuilt from the loaded books whenever either the books or the ids
    // change, and they keep library order. An id whose book is not in state.books is left out here
    // but still counts in the title at 655.
    val selectedBooks = remember {
        derivedStateOf { uiState.value.books.filter { it.id in selectedBookIds.value } }
    }
    // The filtered list is recomputed on every recomposition and is the list that the empty check,
    // series list, grid and list all use.
    val books = libraryViewModel.getFilteredBooks(state)

    // Runs once each time the screen enters composition. The four start calls come before the
    // scroll restore, which suspends until the item can be scrolled to.
    LaunchedEffect(Unit) {
        libraryViewModel.syncLibrary()
        libraryViewModel.ensureQueueInitialized()
        libraryViewModel.startPeriodicRefresh()
        fileVm.start()
        // Restore the saved scroll position of the layout shown.
        val (index, offset) = libraryViewModel.getSavedScrollState()
        // The restore goes to the grid or the list according to isGridView in the state of the
        // first composition. Only the layout that is showing gets the saved index and offset.
        if (state.isGridView) gridState.scrollToItem(index, offset) else listState.scrollToItem(index, offset)
    }
    LibraryScreenDisposableEffect(localScanner, libraryViewModel, gridState, listState, uiState)
    // Keyed on the error text. After the snackbar is dismissed, clearError sets it to null, so the
    // effect restarts with null and does nothing. Because of that reset, the same message can show
    // again later.
    LaunchedEffect(state.error) {
        state.error?.let {
            snackbarHostState.showSnackbar(it)
            libraryViewModel.clearError()
        }
    }

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = {
                    Text(
                        if (isSelectionMode.value) {
                            // In selection mode the title is the count of selected ids, for
                            // example 3 when ids {4, 9, 12} are selected.
                            selectedBookIds.value.size.toString()
                        } else {
                            stringResource("nav_library")
                        },
                    )
                },
                navigationIcon = {
                    if (isSelectionMode.value) {
                        IconButton(onClick = { clearSelection(isSelectionMode, selectedBookIds) }) {
                            Icon(Icons.Default.Close, contentDescription = null)
                        }
                    }
                },
                actions = {
                    if (isSelectionMode.value) {
                        // startBatchMatch must read selectedBooks before clearSelection runs,
                        // because clearing the ids first would empty the derived list and start a
                        // batch of zero books.
                        IconButton(onClick = {
                            bookMatchViewModel.startBatchMatch(selectedBooks.value)
                            clearSelection(isSelectionMode, selectedBookIds)
                            showMatchDialog = true
                        }) {
                            Icon(Icons.Default.Link, contentDescription = stringResource("fix_match_title_label"))
                        }
                        LibrarySelectionActions(
                            selectedBooks, libraryViewModel, isSelectionMode, selectedBookIds, snackbarHostState, fileVm,
                        )
                    } else {
                        IconButton(onClick = { showQueueDialog = true }) {
                            Icon(Icons.AutoMirrored.Filled.PlaylistPlay, contentDescription = null)
                        }
                        // The sort popup sits in the same Box as its button.
                        Box {
                            IconButton(onClick = { showSortPopup = true }) {
                                Icon(Icons.AutoMirrored.Filled.Sort, contentDescription = stringResource("library_sort_label"))
                            }
                            // The sort callback is remembered per view model, so recompositions
                            // pass the same instance to the popup.
                            LibrarySortPopup(
                                expanded = showSortPopup,
                                onDismiss = { showSortPopup = false },
                                selectedSort = state.selectedSort,
                                sortDirection = state.sortDirection,
                                onSortSelected = remember(libraryViewModel) { SetSortFunction(libraryViewModel) },
                                onToggleSortDirection = libraryViewModel::toggleSortDirection,
                            )
                        }
                        // The folder view is the FOLDER sort, which the sort popup leaves out.
                        IconButton(onClick = {
                            libraryViewModel.setSort(if (state.selectedSort == BookSort.FOLDER) BookSort.TITLE else BookSort.FOLDER)
                        }) {
                            Icon(Icons.Default.Folder, contentDescription = null)
                        }
                        IconButton(onClick = libraryViewModel::toggleViewMode) {
                            Icon(if (state.isGridView) Icons.Default.ViewList else Icons.Default.GridView, contentDescription = null)
                        }
                        // Refresh syncs the library, rescans the folder tree and fetches missing
                        // covers, the same three calls as pull-to-refresh at 745.
                        IconButton(onClick = {
                            libraryViewModel.syncLibrary()
                            fileVm.refresh()
                            libraryViewModel.refreshMissingCoversFromApi()
                        }) {
                            Icon(Icons.Default.Refresh, contentDescription = null)
                        }
                        // launchSingleTop keeps repeated taps from stacking several Settings
                        // destinations.
                        IconButton(onClick = { navController.navigate(Screen.Settings.route) { launchSingleTop = true } }) {
                            Icon(Icons.Default.Settings, contentDescription = stringResource("nav_settings"))
                        }
                        // Settings is left out of the overflow menu because it already has its own
                        // button at 713.
                        LibraryOverflowMenu(navController)
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Clearing sends an empty query through the same update path as typing.
            LibrarySearchField(
                query = state.searchQuery,
                onQueryChange = libraryViewModel::updateSearchQuery,
                onClear = { libraryViewModel.updateSearchQuery("") },
                modifier = Modifier.padding(horizontal = 12.dp),
            )
            LibraryControlsRow(
                selectedFilter = state.selectedFilter,
                onFilterSelected = selectedFilterUpdater(libraryViewModel),
                filters = LIBRARY_FILTERS,
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Both cards take weight 1f, so they split the row width equally.
                TodayListeningCard(state.todayListeningTime, modifier = Modifier.weight(1f))
                StorageInfoCard(state.totalStorageUsed, state.totalStorageAvailable, modifier = Modifier.weight(1f))
            }
            // The refresh indicator follows state.isLoading, so it stops only when the view model
            // reports that loading is done.
            PullToRefreshWrapper(
                isRefreshing = state.isLoading,
                onRefresh = {
                    libraryViewModel.syncLibrary()
                    fileVm.refresh()
                    libraryViewModel.refreshMissingCoversFromApi()
                },
            ) {
                Box(modifier = Modifier.fillMaxSize()) {
                    // Order matters. The spinner shows only when nothing is loaded yet. The folder
                    // view comes before the empty check, so it shows even when the filtered list
                    // is empty. Series grouping outranks the grid and list choice.
                    when {
                        state.isLoading && books.isEmpty() ->
                            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                        // The folder view gets state.books, the unfiltered list, together with the
                        // selected filter, and not the filtered books. A long press selects the
                        // node's inferred book for the context menu; when that is null, no menu
                        // opens.
                        state.selectedSort == BookSort.FOLDER -> FolderBrowserView(
                            fileState = fileState.value,
                            fileVm = fileVm,
                            navController = navController,
                            downloadManager = downloadManager,
                            libraryRoot = state.libraryRoot,
                            books = state.books,
                            isGridView = state.isGridView,
                            selectedFilter = state.selectedFilter,
                            todayListeningTime = state.todayListeningTime,
                            onNodeLongClick = { node -> bookContextMenuBook.value = node.inferredBook },
                        )
                        // hasBooks is true only when isDatabaseEmpty is exactly false.
                        books.isEmpty() -> LibraryEmptyStateView(navController, hasBooks = state.isDatabaseEmpty == false)
                        // bookOnClick builds a new click lambda on each tap and calls it at once,
                        // so it always reads the current selection mode.
                        state.selectedSort == BookSort.SERIES -> LibrarySeriesGroupedList(
                            books = books,
                            collapsedSeries = state.collapsedSeries,
                            listState = listState,
                            onBookClick = { book -> bookOnClick(book, navController, isSelectionMode, showSearchPopup, selectedBookIds)() },
                            onBookLongClick = { book -> bookContextMenuBook.value = book },
                            onSeriesHeaderClick = libraryViewModel::toggleSeriesCollapsed,
                            deletingBookIds = state.deletingBookIds,
                            inProgressBooks = libraryViewModel.getInProgressBooks(state),
                            showContinueReading = state.pinInProgressBooks,
                            sortDirection = state.sortDirection,
                            isSelectionMode = isSelectionMode.value,
                            selectedBookIds = selectedBookIds.value,
                            onSelectionToggle = toggleSelectionCallback(isSelectionMode, showSearchPopup, selectedBookIds),
                        )
                        // Adaptive(140.dp) fits as many columns of at least 140 dp as the width
                        // allows. For example, 360 dp of width gives 2 columns.
                        state.isGridView -> LazyVerticalGrid(
                            columns = GridCells.Adaptive(140.dp),
                            state = gridState,
                            contentPadding = PaddingValues(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Book ids are the item keys, so they must be unique in the list,
                            // because Compose rejects duplicate keys. Keys also let the scroll
                            // position follow a book when the list changes.
                            items(books, key = { it.id }) { book ->
                                LibraryScreenBookItem(
                                    book, isSelectionMode, selectedBookIds, showSearchPopup, bookContextMenuBook, uiState, navController,
                                )
                            }
                        }
                        else -> LazyColumn(state = listState, contentPadding = PaddingValues(horizontal = 12.dp)) {
                            // The item content is built once per content block and then called for
                            // each index with the LazyColumn's item scope.
                            val itemContent = LibraryScreenItemContent(
                                books, navController, isSelectionMode, showSearchPopup, selectedBookIds, bookContextMenuBook, uiState,
                            )
                            items(books.size, key = { books[it].id }) { index -> itemContent(this, index) }
                        }
                    }
                }
            }
        }
    }

    // Load the next page once the last loaded book comes near.
    LaunchedEffect(gridState, listState) {
        // The snapshot reads uiState and the visible-item layout of both lazy states, so it is
        // recomputed on scrolling and on state changes.
        snapshotFlow {
            val current = uiState.value
            val lastVisible = if (current.isGridView) {
                gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
            } else {
                listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
            }
            // Example: with 50 filtered books, the last visible index 40 gives 40 >= 40, so
            // nearEnd is true. With fewer than 10 books, any visible item counts as near the end.
            lastVisible != null && lastVisible >= libraryViewModel.getFilteredBooks(current).size - 10
        }.distinctUntilChanged().collect { nearEnd -> if (nearEnd) libraryViewModel.loadNextLibraryPage() }
    }

    // The menu stays open while bookContextMenuBook is non-null. Each callback captures the book
    // from this let, so the book stays usable after act clears the menu state.
    bookContextMenuBook.value?.let { book ->
        LibraryBookMenu(
            book = book,
            navController = navController,
            libraryViewModel = libraryViewModel,
            onSelect = {
                ToggleBookSelectionFromMenu(isSelectionMode, showSearchPopup, selectedBookIds)(book)
            },
            onFindCover = { coverDialogBook = book },
            onMatch = {
                bookMatchViewModel.startSingleMatch(book)
                showMatchDialog = true
            },
            onTags = { taggingBook = book },
            onMoreOptions = { actionSheetBook = book },
            onDelete = { deletingBook = book },
            onUncombine = {
                scope.launch {
                    // Uncombining suspends in the screen's scope, and the success message is built
                    // with the book's title before the call.
                    uncombineBookAndRefresh(libraryViewModel, book, snackbarHostState, getString("library_updated_book", book.title), fileVm)
                }
            },
            onUndoSplit = {
                scope.launch {
                    undoSplitBookAndRefresh(libraryViewModel, book, snackbarHostState, getString("library_updated_book", book.title), fileVm)
                }
            },
            onDismiss = { bookContextMenuBook.value = null },
        )
    }

    // The dialog's title is the book captured when the dialog opened, not a book looked up again
    // from state.
    deletingBook?.let { book ->
        AlertDialog(
            onDismissRequest = { deletingBook = null },
            title = { Text(book.title) },
            text = { Text(stringResource("book_details_delete_confirm")) },
            confirmButton = {
                TextButton(onClick = {
                    deletingBook = null
                    scope.launch {
                        // deletingBook is cleared before the launch, so the dialog closes at once
                        // while the delete and reload run.
                        deleteBookAndReload(null, book, libraryViewModel, localScanner, fileVm, snackbarHostState, fileState)
                    }
                }) { Text(stringResource("delete")) }
            },
            dismissButton = { TextButton(onClick = { deletingBook = null }) { Text(stringResource("cancel")) } },
        )
    }

    actionSheetBook?.let { book ->
        BookActionSheet(
            book = book,
            isRead = book.isRead,
            onDismiss = { actionSheetBook = null },
            onToggleRead = { libraryViewModel.toggleRead(book) },
        )
    }

    // BookApi is injected only while the tag dialog is shown.
    taggingBook?.let { book ->
        val bookApi: BookApi = koinInject()
        // A groupId that does not parse as an Int is sent as null. Local tags are updated at once
        // and the server sync runs in its own coroutine.
        ScopedBookTagDialog(
            book = book,
            onDismiss = { taggingBook = null },
            onSave = { tagScope, groupId, tags ->
                // The local book keeps its user tags; the server gets them when it knows the book.
                libraryViewModel.updateBookTags(book, tags, tagScope)
                scope.launch { syncBookTags(bookApi, book, tagScope, groupId?.toIntOrNull(), tags) }
            },
        )
    }

    // The spinner in the dialog shows while this book's id is in coverLookupInProgress.
    coverDialogBook?.let { book ->
        FindCoverDialog(
            book = book,
            isLoading = book.id in coverLookupInProgress,
            searchOptions = libraryViewModel.getCoverSearchOptions(book),
            hasApiId = book.apiId != null,
            onFetchFromApi = {
                libraryViewModel.fetchCoverFromApi(book) { ok ->
                    scope.launch {
                        // Both cover actions close the dialog at once. The result callback reports
                        // later through a snackbar launched in the screen scope, because
                        // showSnackbar suspends.
                        snackbarHostState.showSnackbar(
                            if (ok) getString("library_cover_saved", book.title) else getString("library_no_cover_on_server", book.title),
                        )
                    }
                }
                coverDialogBook = null
            },
            onDownloadFromUrl = { url ->
                libraryViewModel.downloadCoverFromUrl(book, url) { ok ->
                    scope.launch {
                        snackbarHostState.showSnackbar(
                            if (ok) getString("library_cover_saved", book.title) else getString("library_cover_download_failed"),
                        )
                    }
                }
                coverDialogBook = null
            },
            onBrowseWeb = { url ->
                coverDialogBook = null
                navController.navigate(Screen.coverBrowser(book.id, url))
            },
            onDismiss = { coverDialogBook = null },
        )
    }

    if (showMatchDialog) {
        // single is read at this composition. In single mode, accepting a match or choosing no
        // match closes the dialog. In batch mode it stays open for the next book.
        val single = matchState.mode == MatchMode.Single
        EnhancedMatchDialog(
            bookMatchState = matchState,
            onCarouselIndexChanged = {},
            onCancel = { showMatchDialog = false },
            onClose = { showMatchDialog = false },
            onQueryChanged = bookMatchViewModel::searchWithCustomQuery,
            onDone = { showMatchDialog = false },
            onAcceptMatch = { id ->
                bookMatchViewModel.acceptMatch(id)
                if (single) showMatchDialog = false
            },
            onNoMatch = {
                bookMatchViewModel.dismissMatch()
                if (single) showMatchDialog = false
            },
            onSkip = bookMatchViewModel::skipCurrentBook,
        )
    }
    // The conflict dialog does not depend on showMatchDialog. It appears whenever the match state
    // has both a pending candidate and a current book.
    val conflictCandidate = matchState.pendingConflictCandidate
    val conflictBook = matchState.currentBook
    if (conflictCandidate != null && conflictBook != null) {
        MatchConflictDialog(
            existingBook = conflictBook,
            matchCandidate = conflictCandidate,
            onConfirm = { resolved -> bookMatchViewModel.confirmMatchWithResolution(conflictCandidate.id, resolved) },
            onCancel = bookMatchViewModel::cancelConflict,
        )
    }

    if (showQueueDialog) {
        // Moving up passes -1 and moving down passes +1 to moveQueueItem.
        QueueManagerDialog(
            queue = state.activeQueue,
            libraryBooks = state.books,
            onDismiss = { showQueueDialog = false },
            onRemoveBook = libraryViewModel::removeBookFromQueue,
            onMoveUp = { id -> libraryViewModel.moveQueueItem(id, -1) },
            onMoveDown = { id -> libraryViewModel.moveQueueItem(id, 1) },
        )
    }
}

/**
 * The ⋮ menu of the top bar: the full queue manager, playlists, and the messages and
 * recommendations inboxes (opened through [CommunityNavigationGate], as a notification does).
 */
@Composable
private fun LibraryOverflowMenu(navController: NavController) {
    val communityNavigationGate: CommunityNavigationGate = koinInject()
    // Each overflow item calls dismiss before its action, so the menu closes even when the action
    // navigates away.
    LibrarianOverflowMenu(onNavigateToSettings = null, showSendFeedback = false, extraItems = { dismiss ->
        listOf(
            "queue_manager_title" to { navController.navigate(Screen.QueueManager.route) },
            "playlists_title" to { navController.navigate(Screen.Playlists.route) },
            "messages_title" to communityNavigationGate::requestOpenMessages,
            "recommendations_title" to communityNavigationGate::requestOpenRecommendations,
        ).forEach { (key, open) ->
            DropdownMenuItem(text = { Text(stringResource(key)) }, onClick = { dismiss(); open() })
        }
    })
}

/** Bulk actions of the top bar while books are selected. */
@Composable
private fun LibrarySelectionActions(
    selectedBooks: State<List<Book>>,
    libraryViewModel: LibraryViewModel,
    isSelectionMode: MutableState<Boolean>,
    selectedBookIds: MutableState<Set<Int>>,
    snackbarHostState: SnackbarHostState,
    fileVm: FileLibraryViewModel,
) {
    // The scope belongs to this composable, so Compose cancels its coroutines when the selection
    // actions leave composition.
    val scope = rememberCoroutineScope()
    IconButton(onClick = { scope.launch { markSelectedFinished(selectedBooks, libraryViewModel, isSelectionMode, selectedBookIds) } }) {
        Icon(Icons.Default.DoneAll, contentDescription = stringResource("library_filter_finished"))
    }
    IconButton(onClick = { scope.launch { ApplyReadingStatus(selectedBooks, libraryViewModel, isSelectionMode, selectedBookIds)() } }) {
        Icon(Icons.Default.CheckCircle, contentDescription = null)
    }
    IconButton(onClick = { scope.launch { ApplyNotStartedStatus(selectedBooks, libraryViewModel, isSelectionMode, selectedBookIds)() } }) {
        Icon(Icons.Default.Close, contentDescription = stringResource("library_filter_not_started"))
    }
    IconButton(onClick = { scope.launch { resyncSelection(snackbarHostState, selectedBooks, libraryViewModel, isSelectionMode, selectedBookIds) } }) {
        Icon(Icons.Default.Sync, contentDescription = null)
    }
    // With no selection the button returns before launching. The combined book takes its title,
    // author, series and series number from the first selected book in library order, with empty
    // strings for missing fields, not from the first book tapped.
    IconButton(onClick = {
        val books = selectedBooks.value
        val first = books.firstOrNull() ?: return@IconButton
        scope.launch {
            combineBooksAndNotify(
                libraryViewModel, books, first.title, first.author.orEmpty(), first.series.orEmpty(),
                first.seriesNumber.orEmpty(), snackbarHostState, fileVm, isSelectionMode, selectedBookIds,
            )
        }
    }) {
        Icon(Icons.Default.Merge, contentDescription = null)
    }
    // The ids are copied into a list when tapped, before the coroutine runs, so the delete sees
    // the selection as it was at that moment.
    IconButton(onClick = {
        scope.launch { deleteSelectedBooks(selectedBookIds.value.toList(), libraryViewModel, isSelectionMode, selectedBookIds) }
    }) {
        Icon(Icons.Default.Delete, contentDescription = null)
    }
}

/** Long-press menu of one book. */
@Composable
private fun LibraryBookMenu(
    book: Book,
    navController: NavController,
    libraryViewModel: LibraryViewModel,
    onSelect: () -> Unit,
    onFindCover: () -> Unit,
    onMatch: () -> Unit,
    onTags: () -> Unit,
    onMoreOptions: () -> Unit,
    onDelete: () -> Unit,
    onUncombine: () -> Unit,
    onUndoSplit: () -> Unit,
    onDismiss: () -> Unit,
) {
    // act closes the menu first and then runs the action, so an action that opens another dialog
    // does so with the menu already gone.
    fun act(action: () -> Unit): () -> Unit = {
        onDismiss()
        action()
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(book.title) },
        text = {
            Column {
                // Details gets both the server id, which may be null, and the local id.
                LibraryContextMenuItem(Icons.Default.Info, stringResource("book_details"), act {
                    navController.navigate(Screen.bookDetails(bookId = book.apiId, localId = book.id))
                })
                LibraryContextMenuItem(Icons.AutoMirrored.Filled.PlaylistAdd, stringResource("queue_add_book"), act {
                    libraryViewModel.addBookToQueue(book.id)
                })
                LibraryContextMenuItem(Icons.Default.CheckCircle, stringResource("library_cycle_status"), act {
                    libraryViewModel.cycleBookStatus(book)
                })
                LibraryContextMenuItem(Icons.AutoMirrored.Filled.Label, stringResource("tags"), act(onTags))
                // Reads pinInProgressBooks from the view model's flow here, so the pin icon
                // matches the current setting each time the menu recomposes.
                val pinned = libraryViewModel.uiState.collectAsState().value.pinInProgressBooks
                LibraryContextMenuItem(
                    if (pinned) Icons.Default.PushPin else Icons.Outlined.PushPin,
                    stringResource("library_pin_in_progress"),
                    act(libraryViewModel::togglePinInProgress),
                )
                LibraryContextMenuItem(Icons.AutoMirrored.Filled.Notes, stringResource("notes_panel_title"), act {
                    navController.navigate("notes/${book.id}")
                })
                LibraryContextMenuItem(Icons.Default.Image, stringResource("find_cover_title"), act(onFindCover))
                LibraryContextMenuItem(Icons.Default.Link, stringResource("fix_match_title_label"), act(onMatch))
                // Split is offered only when the book has more than one audio file.
                if (book.audioFiles.size > 1) {
                    LibraryContextMenuItem(Icons.AutoMirrored.Filled.CallSplit, stringResource("library_menu_split_book"), act {
                        navController.navigate(Screen.SplitBook.route(book.id))
                    })
                }
                // Uncombine shows only when combinedFromDirs is neither null nor empty. Undo split
                // shows only when splitFromDir is set. A book can show both.
                if (!book.combinedFromDirs.isNullOrEmpty()) {
                    LibraryContextMenuItem(Icons.Default.Merge, stringResource("library_uncombine"), act(onUncombine))
                }
                if (book.splitFromDir != null) {
                    LibraryContextMenuItem(Icons.Default.Merge, stringResource("library_undo_split"), act(onUndoSplit))
                }
                LibraryContextMenuItem(Icons.Default.DoneAll, stringResource("library_select"), act(onSelect))
                LibraryContextMenuItem(Icons.Default.MoreHoriz, stringResource("library_more_options"), act(onMoreOptions))
                LibraryContextMenuItem(Icons.Default.Delete, stringResource("delete"), act(onDelete))
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource("library_exit_cancel")) } },
    )
}

/**
 * Adds the book to the selection or takes it out; selection mode lasts while anything is
 * selected, and the search popup closes.
 */
internal fun toggleSelection(
    isSelectionMode: MutableState<Boolean>,
    showSearchPopup: MutableState<Boolean>,
    selectedBookIds: MutableState<Set<Int>>,
    book: Book,
) {
    // Example: with ids {3, 7}, tapping book 7 leaves {3} and selection mode stays on. Tapping 3
    // next leaves {} and selection mode turns off.
    val ids = selectedBookIds.value
    selectedBookIds.value = if (book.id in ids) ids - book.id else ids + book.id
    isSelectionMode.value = selectedBookIds.value.isNotEmpty()
    // Any toggle closes the search popup, whether it adds or removes a book.
    showSearchPopup.value = false
}

/** Leaves selection mode with nothing selected. */
internal fun clearSelection(
    isSelectionMode: MutableState<Boolean>,
    selectedBookIds: MutableState<Set<Int>>,
) {
    // The ids are cleared before the mode flag, and both writes are needed to leave selection mode
    // fully.
    selectedBookIds.value = emptySet()
    isSelectionMode.value = false
}

/** Gives every selected book [status], then clears the selection. */
internal suspend fun applyBulkStatus(
    selectedBooks: State<List<Book>>,
    libraryViewModel: LibraryViewModel,
    isSelectionMode: MutableState<Boolean>,
    selectedBookIds: MutableState<Set<Int>>,
    status: BookStatus,
) {
    // The books are updated one at a time in library order, and the selection is cleared only
    // after every update call has returned.
    selectedBooks.value.forEach { book -> libraryViewModel.updateBookStatus(book, status) }
    clearSelection(isSelectionMode, selectedBookIds)
}

/** Re-reads the metadata of every selected book from its files, then clears the selection. */
internal suspend fun resyncSelectedBooks(
    snackbarHostState: SnackbarHostState,
    selectedBooks: State<List<Book>>,
    libraryViewModel: LibraryViewModel,
    isSelectionMode: MutableState<Boolean>,
    selectedBookIds: MutableState<Set<Int>>,
) {
    // Each selected book gets its own resync call in turn. The selection is then cleared and the
    // snackbar shown, and showSnackbar suspends until the message is dismissed.
    selectedBooks.value.forEach { book -> libraryViewModel.resyncBookMetadataWork(book) }
    clearSelection(isSelectionMode, selectedBookIds)
    snackbarHostState.showSnackbar(getString("library_sync_fix_done"))
}
