/*
 * Builds the screen that lists one author's series and standalone books, optionally narrowed to a
 * genre. SeriesByAuthorScreen connects the Koin-injected view model and auth state to navigation,
 * snackbars, scroll saving and two local dialogs, then hands plain callbacks to the stateless
 * SeriesByAuthorContent. That content puts SeriesTopBar and TopBarActions in the top bar and gives
 * the body to SeriesByAuthorContentPadded, which picks a spinner, an empty message or
 * SeriesByAuthorListContent. The lists, filters and flags on screen come from one
 * SeriesByAuthorUiState collected from the view model; only the long-pressed book and the book
 * being tagged live in local state.
 */
package com.draroren.librarian.ui.screens.browse.author

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.FilterAlt
import androidx.compose.material.icons.filled.FilterAltOff
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.draroren.librarian.data.remote.dto.BookDto
import com.draroren.librarian.data.remote.dto.SeriesDto
import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.domain.download.DownloadManager
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.components.BookActionSheet
import com.draroren.librarian.ui.components.BookCollection
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianOverflowMenu
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.components.ScopedBookTagDialog
import com.draroren.librarian.ui.components.SearchBar
import com.draroren.librarian.ui.components.SeriesCard
import com.draroren.librarian.ui.components.SortButtonWithFilters
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.screens.browse.BrowseFilterOption
import com.draroren.librarian.ui.screens.browse.BrowseFilterRow
import com.draroren.librarian.ui.util.PullToRefreshWrapper
import com.draroren.librarian.ui.util.isLandscape
import com.draroren.librarian.ui.util.stringResource
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Stateful entry point: the defaults pull the view model, download manager, settings manager and
 * auth view model from Koin. onOpenSettings receives a settings category, which is an empty string
 * when the content asks for settings with no category.
 */
@Composable
fun SeriesByAuthorScreen(
    navController: NavController,
    authorId: Int,
    authorName: String,
    genreId: Int? = null,
    genreName: String? = null,
    seriesByAuthorViewModel: SeriesByAuthorViewModel = koinInject(),
    downloadManager: DownloadManager = koinInject(),
    settingsManager: SettingsManager = koinInject(),
    authViewModel: AuthViewModel = koinInject(),
    onOpenSettings: (String) -> Unit = {}
) {
    // The snackbar state and coroutine scope are remembered so they survive recomposition; the
    // scope belongs to this composition, so download and snackbar jobs launched in it are
    // cancelled when the screen leaves composition.
    val snackbarHostState = remember { SnackbarHostState() }
    val coroutineScope = rememberCoroutineScope()
    // Each collectAsState recomposes the screen when its flow emits; search visibility is read
    // from the view model state rather than kept locally, so it follows the view model.
    val uiState by seriesByAuthorViewModel.uiState.collectAsState()
    val settings by settingsManager.settings.collectAsState()
    val authState by authViewModel.state.collectAsState()
    val lazyListState = rememberLazyListState()
    val isSearchVisible = uiState.isSearchVisible

    // Book whose tag dialog is open, or null when it is closed; it is held as a MutableState
    // object and set through .value from the action sheet's extra action.
    val tagBook = remember { mutableStateOf<Book?>(null) }

    // Local long-press state
    var longPressBook by remember { mutableStateOf<Book?>(null) }

    // Initialize with author and genre data
    LaunchedEffect(authorId, authorName, genreId, genreName) {
        // Runs again whenever any of the four keys changes, so new author or genre arguments
        // reinitialize the view model even while this composable stays in place.
        seriesByAuthorViewModel.initialize(authorId, authorName, genreId, genreName)
    }

    // Restore scroll position
    LaunchedEffect(Unit) {
        // Runs once each time the screen enters composition; a saved (0, 0) means the list was at
        // the top, so no scroll happens. For example, a saved (12, 40) scrolls to item 12, shifted
        // by 40 pixels.
        val (index, offset) = seriesByAuthorViewModel.getSavedScrollState()
        if (index > 0 || offset > 0) {
            lazyListState.scrollToItem(index, offset)
        }
    }

    // Save scroll position when leaving
    DisposableEffect(Unit) {
        // Saves the index and offset when the screen leaves composition, for example on navigating
        // to a series, so the restore effect above can return to the same place.
        onDispose {
            seriesByAuthorViewModel.saveScrollState(
                lazyListState.firstVisibleItemIndex,
                lazyListState.firstVisibleItemScrollOffset
            )
        }
    }

    // Handle snackbar messages
    LaunchedEffect(uiState.error) {
        // Keyed on the error text. showSnackbar suspends until the snackbar is dismissed or times
        // out, and only then is the error cleared; if a different error arrives meanwhile, the
        // effect restarts with it and the earlier clearError call never runs.
        uiState.error?.let { error ->
            snackbarHostState.showSnackbar(error)
            seriesByAuthorViewModel.clearError()
        }
    }

    // Wraps view-model and navigation calls as plain callbacks so the content stays stateless and
    // previewable. Closing search hides the bar and clears the query, and hiding through
    // onShowSearchBarChanged clears the query before hiding. Book clicks open details by apiId
    // when present, else by id. The random pick chains with ?:, and since navigate returns Unit,
    // the next branch runs only when randomOrNull found nothing. With 0 series and 3 standalone
    // books, one of those books opens; with neither, the no-books snackbar shows.
    SeriesByAuthorContent(
        uiState = uiState,
        onNavigateBack = { navController.popBackStack() },
        onSearchQueryChanged = { query -> seriesByAuthorViewModel.updateSearchQuery(query) },
        onCloseSearch = {
            seriesByAuthorViewModel.setSearchVisible(false)
            seriesByAuthorViewModel.updateSearchQuery("")
        },
        onToggleShowAllBooks = seriesByAuthorViewModel::toggleShowAllBooks,
        onToggleFavorite = seriesByAuthorViewModel::toggleFavorite,
        onRefresh = seriesByAuthorViewModel::refreshData,
        onSortOrderChanged = { order -> seriesByAuthorViewModel.updateSortOrder(order) },
        onSeriesClick = { series ->
            navController.navigate(Screen.bookList(series.id, series.name, genreId))
        },
        onBookClick = { book ->
            navController.navigate(Screen.bookDetails(apiId = book.apiId ?: book.id))
        },
        onDownloadBook = { book ->
            coroutineScope.launch { downloadBookAndNotify(downloadManager, book, snackbarHostState, navController) }
        },
        onSelectRandom = {
            // A random series of this author, else a random standalone book.
            uiState.series.randomOrNull()?.let { series ->
                navController.navigate(Screen.bookList(series.id, series.name, genreId))
            } ?: uiState.standaloneBooks.randomOrNull()?.let { book ->
                navController.navigate(Screen.bookDetails(apiId = book.apiId ?: book.id))
            } ?: coroutineScope.launch { showNoBooksSnackbar(snackbarHostState) }
        },
        onBookLongClick = { book ->
            longPressBook = book
        },
        onOpenSettings = { focus -> onOpenSettings(focus.orEmpty()) },
        onNavigateToLookAndFeel = { navController.navigate(Screen.LookAndFeel.route) },
        onRefreshInBackground = { seriesByAuthorViewModel.refreshInBackground() },
        onCycleFilter = { option -> seriesByAuthorViewModel.cycleFilter(option) },
        snackbarHostState = snackbarHostState,
        showSearchBar = isSearchVisible,
        onShowSearchBarChanged = { visible ->
            if (!visible) seriesByAuthorViewModel.updateSearchQuery("")
            seriesByAuthorViewModel.setSearchVisible(visible)
        }
    )

    // Tag Book Dialog
    tagBook.value?.let { book ->
        val isAdminUser = authState.user?.isAdmin ?: false
        // Shown while tagBook holds a book. A missing user counts as non-admin with no groups, and
        // the group id string is converted to an Int, where a non-numeric id becomes null.
        ScopedBookTagDialog(
            book = book,
            isAdminUser = isAdminUser,
            adminGroups = authState.user?.groups ?: emptyList(),
            onDismiss = { tagBook.value = null },
            onSave = { scope, groupId, tags ->
                seriesByAuthorViewModel.updateBookTags(book, tags, scope, groupId?.toIntOrNull())
            }
        )
    }

    // Book long-press action sheet
    longPressBook?.let { book ->
        BookActionSheet(
            book = book,
            isRead = book.isRead,
            onDismiss = { longPressBook = null },
            onToggleRead = { seriesByAuthorViewModel.toggleRead(book) },
            onBlocked = seriesByAuthorViewModel::removeBlockedBook,
            extraActions = listOf(
                stringResource("book_tag_add_label") to {
                    // Setting tagBook makes the ScopedBookTagDialog above compose for this book;
                    // longPressBook is cleared only through the sheet's onDismiss.
                    tagBook.value = book
                }
            )
        )
    }
}

// ============================================================================
// UI Content
// ============================================================================

@Composable
internal fun SeriesByAuthorContent(
    uiState: SeriesByAuthorUiState,
    onNavigateBack: () -> Unit,
    onSearchQueryChanged: (String) -> Unit,
    onCloseSearch: () -> Unit,
    onToggleShowAllBooks: () -> Unit,
    onToggleFavorite: () -> Unit,
    onRefresh: () -> Unit,
    onSortOrderChanged: (SeriesSortOrder) -> Unit,
    onSeriesClick: (SeriesDto) -> Unit,
    onBookClick: (Book) -> Unit,
    onDownloadBook: (Book) -> Unit,
    onSelectRandom: () -> Unit,
    onBookLongClick: (Book) -> Unit,
    onOpenSettings: (String?) -> Unit,
    onNavigateToLookAndFeel: () -> Unit,
    onRefreshInBackground: () -> Unit = {},
    onCycleFilter: (BrowseFilterOption) -> Unit,
    snackbarHostState: SnackbarHostState,
    showSearchBar: Boolean,
    onShowSearchBarChanged: (Boolean) -> Unit,
) {
    // The top bar gets its fourteen arguments by position, so they must stay in SeriesTopBar's
    // parameter order. Several of them share the type () -> Unit, so a swap would still compile
    // and silently wire the wrong action.
    LibrarianScaffold(
        topBar = { SeriesTopBar(showSearchBar, uiState, onSearchQueryChanged, onCloseSearch, onNavigateBack, onToggleFavorite, onShowSearchBarChanged, onSortOrderChanged, onCycleFilter, onOpenSettings, onNavigateToLookAndFeel, onToggleShowAllBooks, onSelectRandom, onRefresh) },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { paddingValues ->
        Column(modifier = Modifier.fillMaxSize()) {
            // The lambda adapts the nullable-category callback to the body's non-null String
            // parameter; the body only passes "downloads" through it.
            SeriesByAuthorContentPadded(
                uiState = uiState,
                paddingValues = paddingValues,
                onCycleFilter = onCycleFilter,
                onSeriesClick = onSeriesClick,
                onBookClick = onBookClick,
                onBookLongClick = onBookLongClick,
                onOpenSettings = { onOpenSettings(it) },
                onRefreshInBackground = onRefreshInBackground,
            )
        }
    }
}

/**
 * Renders the content with a default SeriesByAuthorUiState and no-op callbacks, so it needs no
 * view model or Koin module.
 */
@Preview
@Composable
private fun SeriesByAuthorContentPreview() {
    MaterialTheme {
        SeriesByAuthorContent(
            uiState = SeriesByAuthorUiState(),
            onNavigateBack = {},
            onSearchQueryChanged = {},
            onCloseSearch = {},
            onToggleShowAllBooks = {},
            onToggleFavorite = {},
            onRefresh = {},
            onSortOrderChanged = {},
            onSeriesClick = {},
            onBookClick = {},
            onDownloadBook = {},
            onSelectRandom = {},
            onBookLongClick = {},
            onOpenSettings = {},
            onNavigateToLookAndFeel = {},
            onCycleFilter = {},
            snackbarHostState = remember { SnackbarHostState() },
            showSearchBar = false,
            onShowSearchBarChanged = {},
        )
    }
}

/** Top bar title: the author's name above the series subtitle. */
@Composable
private fun SeriesByAuthorHeader(
    uiState: SeriesByAuthorUiState,
) {
    // Both lines use onPrimary so they read on the primary-coloured bar; the subtitle is smaller
    // (14sp against 20sp bold) and drawn at 70% alpha to look secondary.
    ProvideTextStyle(MaterialTheme.typography.titleMedium) {
        Column(
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = uiState.authorName,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onPrimary,
            )
            Text(
                text = stringResource("author_series_subtitle"),
                fontSize = 14.sp,
                color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.7f),
            )
        }
    }
}

@Composable
private fun NavigationIcon(onNavigateBack: () -> Unit) {
    // The back arrow comes from the AutoMirrored set, so it flips direction in right-to-left
    // layouts.
    IconButton(onClick = onNavigateBack) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource("cd_navigate_up"),
        )
    }
}

@Composable
private fun FavoriteIcon(uiState: SeriesByAuthorUiState) {
    // A filled star shows when the author is a favourite and an outline star otherwise. The
    // outline is tinted at 70% alpha so the unset state looks dimmer, and the content description
    // names the action a tap performs.
    val icon = if (uiState.isFavorite) Icons.Default.Star else Icons.Default.StarBorder
    val contentDescription = if (uiState.isFavorite) {
        stringResource("book_list_remove_favorite_cd")
    } else {
        stringResource("book_list_add_favorite_cd")
    }

    val color =
        if (uiState.isFavorite) {
            MaterialTheme.colorScheme.onPrimary
        } else {
            MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.7f)
        }

    Icon(imageVector = icon, contentDescription = contentDescription, tint = color)
}

/**
 * The sort menu label is the enum's own displayName.
 */
private fun sortOrderLabel(it: SeriesSortOrder) = it.displayName

/**
 * Forwards the picked order; as a plain function it lets the remembered lambda in TopBarActions
 * capture only the callback.
 */
private fun sortOrderSelected(onSortOrderChanged: (SeriesSortOrder) -> Unit, it: SeriesSortOrder) =
    onSortOrderChanged(it)

@Composable
private fun ShowAllBooksLabel(uiState: SeriesByAuthorUiState) {
    // The label names the mode a tap switches to: while all books are shown it offers returning to
    // the genre only, otherwise it offers all genres.
    Text(
        if (uiState.showAllBooks) {
            stringResource("author_series_only_genre")
        } else {
            stringResource("author_series_all_genres")
        }
    )
}

@Composable
private fun ShowAllBooksIcon(uiState: SeriesByAuthorUiState) {
    // Shows the filter-off icon while all books are shown and the filter icon while limited to the
    // genre; it is decorative, so it has no content description.
    Icon(
        if (uiState.showAllBooks) Icons.Default.FilterAltOff else Icons.Default.FilterAlt,
        contentDescription = null,
    )
}

/**
 * Top bar of the series-by-author screen: the search bar while searching, otherwise the app bar.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class, ExperimentalMaterial3ExpressiveApi::class)
@Suppress("LongParameterList")
@Composable
private fun SeriesTopBar(
    showSearchBar: Boolean,
    uiState: SeriesByAuthorUiState,
    onSearchQueryChanged: (String) -> Unit,
    onCloseSearch: () -> Unit,
    onNavigateBack: () -> Unit,
    onToggleFavorite: () -> Unit,
    onShowSearchBarChanged: (Boolean) -> Unit,
    onSortOrderChanged: (SeriesSortOrder) -> Unit,
    onCycleFilter: (BrowseFilterOption) -> Unit,
    onOpenSettings: (categoryRoute: String?) -> Unit,
    onNavigateToLookAndFeel: () -> Unit,
    onToggleShowAllBooks: () -> Unit,
    onSelectRandom: () -> Unit,
    onRefresh: () -> Unit,
) {
    // While searching, the search bar takes the whole top bar slot, so back, favourite, sort and
    // menu are hidden until it closes; its placeholder includes the author's name.
    if (showSearchBar) {
        SearchBar(
            query = uiState.searchQuery,
            onQueryChanged = onSearchQueryChanged,
            onClose = onCloseSearch,
            placeholder = stringResource("author_series_search_placeholder", uiState.authorName),
        )
    } else {
        ExpressivePrimaryTopAppBar(
            title = { SeriesByAuthorHeader(uiState) },
            navigationIcon = { NavigationIcon(onNavigateBack = onNavigateBack) },
            actions = {
                TopBarActions(
                    onToggleFavorite = onToggleFavorite,
                    onShowSearchBarChanged = onShowSearchBarChanged,
                    uiState = uiState,
                    onSortOrderChanged = onSortOrderChanged,
                    onCycleFilter = onCycleFilter,
                    onOpenSettings = onOpenSettings,
                    onNavigateToLookAndFeel = onNavigateToLookAndFeel,
                    onToggleShowAllBooks = onToggleShowAllBooks,
                    onSelectRandom = onSelectRandom,
                    onRefresh = onRefresh,
                )
            },
        )
    }
}

/**
 * Top-bar trailing icons: favourite toggle, search, sort/filter, and overflow menu.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3ExpressiveApi::class)
@Suppress("LongParameterList")
@Composable
private fun RowScope.TopBarActions(
    onToggleFavorite: () -> Unit,
    onShowSearchBarChanged: (Boolean) -> Unit,
    uiState: SeriesByAuthorUiState,
    onSortOrderChanged: (SeriesSortOrder) -> Unit,
    onCycleFilter: (BrowseFilterOption) -> Unit,
    onOpenSettings: (categoryRoute: String?) -> Unit,
    onNavigateToLookAndFeel: () -> Unit,
    onToggleShowAllBooks: () -> Unit,
    onSelectRandom: () -> Unit,
    onRefresh: () -> Unit,
) {
    // Tapping the star only calls the view model's toggle; the icon changes once
    // uiState.isFavorite changes.
    IconButton(
        onClick = onToggleFavorite,
        content = { FavoriteIcon(uiState) },
    )
    // The opening lambda is remembered and keyed on onShowSearchBarChanged, so it is rebuilt only
    // when that callback changes; closing goes through the search bar's onClose instead.
    IconButton(
        onClick = remember(onShowSearchBarChanged) { { onShowSearchBarChanged(true) } },
        content = SbaLambdas.searchIcon,
    )
    // Offers every SeriesSortOrder in enum declaration order. The label lambda has no keys because
    // sortOrderLabel only reads the order, while the selection lambda is rebuilt when
    // onSortOrderChanged changes. The same tagOptions and filters also drive BrowseFilterRow in
    // the body.
    SortButtonWithFilters(
        currentSort = uiState.sortOrder,
        options = SeriesSortOrder.values().toList(),
        displayName = remember { { order: SeriesSortOrder -> sortOrderLabel(order) } },
        onSortSelected = remember(onSortOrderChanged) { { order: SeriesSortOrder -> sortOrderSelected(onSortOrderChanged, order) } },
        filterOptions = uiState.tagOptions,
        filterState = uiState.filters,
        onCycleFilter = onCycleFilter,
    )
    // Settings from this menu opens with a null category, which the screen turns into an empty
    // string. The extra items come in order: the genre toggle only when a genre context exists,
    // then random pick, then refresh, each followed by a divider.
    LibrarianOverflowMenu(
        onNavigateToLookAndFeel = onNavigateToLookAndFeel,
        onNavigateToSettings = remember(onOpenSettings) {
            { onOpenSettings(null) }
        },
        extraItems = { onDismiss ->
            if (uiState.genreContext != null) {
                // Every extra item runs its action first and then onDismiss, so the menu closes
                // once the action has started.
                DropdownMenuItem(
                    text = { ShowAllBooksLabel(uiState = uiState) },
                    onClick = remember(onToggleShowAllBooks, onDismiss) {
                        {
                            onToggleShowAllBooks()
                            onDismiss()
                        }
                    },
                    leadingIcon = { ShowAllBooksIcon(uiState = uiState) },
                )
                HorizontalDivider()
            }
            DropdownMenuItem(
                text = SbaLambdas.selectRandomText,
                onClick = remember(onSelectRandom, onDismiss) {
                    {
                        onSelectRandom()
                        onDismiss()
                    }
                },
            )
            HorizontalDivider()
            DropdownMenuItem(
                text = SbaLambdas.refreshText,
                onClick = remember(onRefresh, onDismiss) {
                    {
                        // The menu refresh calls refreshData, while pull-to-refresh in the body
                        // calls refreshInBackground.
                        onRefresh()
                        onDismiss()
                    }
                },
                leadingIcon = SbaLambdas.refreshIcon,
            )
            HorizontalDivider()
        },
    )
}

// This file holds part of the screen's composables: the snackbar host and the
// body that lists an author's series and standalone books.
@Composable
private fun SeriesByAuthorSnackbar(snackbarHostState: SnackbarHostState) {
    SnackbarHost(snackbarHostState)
}

/**
 * Lays out the loaded data as one grid: standalone books are BookCollection's items, and the
 * series cards with their headings form its header, so the series scroll together with the books.
 * The padding reaches the collection through its modifier.
 */
@Composable
private fun SeriesByAuthorListContent(
    uiState: SeriesByAuthorUiState,
    paddingValues: PaddingValues,
    onBookClick: (Book) -> Unit,
    onBookLongClick: (Book) -> Unit,
    onOpenSettings: (String) -> Unit,
    onSeriesClick: (SeriesDto) -> Unit
) {
    // Starting a download with no directory set opens settings on the "downloads" category.
    BookCollection(
        books = uiState.standaloneBooks,
        isGrid = true,
        onBookClick = onBookClick,
        modifier = Modifier.padding(paddingValues),
        onBookLongClick = onBookLongClick,
        onDownloadDirectoryNotSet = { onOpenSettings("downloads") },
        header = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Each heading appears only when its list is non-empty and takes that list's size
                // as a format argument. With 2 series and 0 standalone books, only the series
                // heading and its two cards appear.
                if (uiState.series.isNotEmpty()) {
                    Text(
                        text = stringResource("author_series_header_series", uiState.series.size),
                        modifier = Modifier.padding(vertical = 8.dp),
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold
                    )
                    // Inside a genre context (unless all books are shown) the series cards carry
                    // no genre label; otherwise each card shows the label mapped to its series id.
                    uiState.series.forEach { series ->
                        val genreLabel = if (uiState.genreContext != null && !uiState.showAllBooks) {
                            null
                        } else {
                            uiState.seriesGenreLabels[series.id]
                        }
                        SeriesCard(series = series, onClick = { onSeriesClick(series) }, genreLabel = genreLabel)
                    }
                }
                // The standalone heading is the last part of the header, so it sits directly above
                // the first book of the grid.
                if (uiState.standaloneBooks.isNotEmpty()) {
                    Text(
                        text = stringResource("author_series_header_standalone", uiState.standaloneBooks.size),
                        modifier = Modifier.padding(vertical = 8.dp),
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    )
}

// Padded content slot of the series-by-author screen: shows the filter row in
// portrait, then picks between a loading indicator, an empty-state message and
// the loaded series list.
@Composable
private fun SeriesByAuthorContentPadded(
    uiState: SeriesByAuthorUiState,
    paddingValues: PaddingValues,
    onCycleFilter: (BrowseFilterOption) -> Unit,
    onSeriesClick: (SeriesDto) -> Unit,
    onBookClick: (Book) -> Unit,
    onBookLongClick: (Book) -> Unit,
    onOpenSettings: (String) -> Unit,
    onRefreshInBackground: () -> Unit,
) {
    // The filter row shows only in portrait and only when tag options exist. In that case the
    // scaffold's top inset pads the filter row instead of the content, and contentPadding keeps
    // only start, end and bottom, so the gap under the top bar is not applied twice. Otherwise the
    // content takes paddingValues whole.
    val isLandscape = isLandscape()
    val showFilterRow = !isLandscape && uiState.tagOptions.isNotEmpty()
    val layoutDirection = LocalLayoutDirection.current
    // Start and end are resolved with the current layout direction because PaddingValues stores
    // them relative to it.
    val contentPadding = if (showFilterRow) {
        PaddingValues(
            start = paddingValues.calculateStartPadding(layoutDirection),
            end = paddingValues.calculateEndPadding(layoutDirection),
            bottom = paddingValues.calculateBottomPadding(),
        )
    } else {
        paddingValues
    }
    if (showFilterRow) {
        Box(Modifier.padding(top = paddingValues.calculateTopPadding())) {
            BrowseFilterRow(
                tags = uiState.tagOptions,
                activeFilters = uiState.filters,
                onCycleFilter = onCycleFilter,
            )
        }
    }
    when {
        // Loading is checked first, so a spinner replaces the list during a load even when series
        // or books are already in state. The empty message appears only when not loading and both
        // lists are empty.
        uiState.isLoading -> Box(Modifier.fillMaxSize().padding(contentPadding), Alignment.Center) {
            CircularProgressIndicator()
        }
        uiState.series.isEmpty() && uiState.standaloneBooks.isEmpty() ->
            Box(Modifier.fillMaxSize().padding(contentPadding), Alignment.Center) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = stringResource("author_series_no_content_title"),
                        style = MaterialTheme.typography.headlineSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        text = stringResource("author_series_no_content_msg", uiState.authorName),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        else -> PullToRefreshWrapper(
            isRefreshing = uiState.isRefreshing,
            onRefresh = onRefreshInBackground,
        ) {
            // Any state with at least one series or standalone book reaches the list, wrapped in
            // pull-to-refresh whose indicator follows uiState.isRefreshing.
            SeriesByAuthorListContent(
                uiState = uiState,
                paddingValues = contentPadding,
                onBookClick = onBookClick,
                onBookLongClick = onBookLongClick,
                onOpenSettings = onOpenSettings,
                onSeriesClick = onSeriesClick,
            )
        }
    }
}



/**
 * A short alias through which TopBarActions reads its shared slot contents: searchIcon,
 * selectRandomText, refreshText and refreshIcon.
 */
private typealias SbaLambdas = ComposableSingletonsSeriesByAuthorScreenKt
