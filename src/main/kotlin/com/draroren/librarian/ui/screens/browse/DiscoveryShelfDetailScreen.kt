/*
 * Shows the books of one discovery shelf, with paging, pull to refresh, tag filters and a grid or
 * list layout. DiscoveryShelfDetailScreen collects its view model's state and hands it, plus
 * callbacks, to the stateless DiscoveryShelfDetailContent. It also holds two bits of local state:
 * the book chosen by long press, which opens a book action sheet, and a flag for the shelf options
 * sheet. The view model must be initialized with the shelf key and title before its state means
 * anything. Dismissing the shelf goes through the browse view model and then leaves the screen.
 */
package com.draroren.librarian.ui.screens.browse

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.navigation.NavController
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.components.BookActionSheet
import com.draroren.librarian.ui.components.BookCollection
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.GridListToggle
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.components.FilterButton
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.util.isLandscape
import com.draroren.librarian.ui.util.PullToRefreshWrapper
import com.draroren.librarian.ui.util.stringResource
import org.koin.compose.koinInject

@Composable
fun DiscoveryShelfDetailScreen(
    navController: NavController,
    shelfKey: String,
    shelfTitle: String,
    viewModel: DiscoveryShelfDetailViewModel = koinInject(),
) {
    // Collecting the flow as state makes the screen recompose on every new state the view model
    // emits.
    val uiState by viewModel.uiState.collectAsState()
    // This view model is used only by the "don't recommend" action in the shelf options sheet.
    val browseViewModel: BrowseViewModel = koinInject()

    // The effect is keyed on both arguments, so it runs once when the screen enters composition
    // and again only if the key or title changes.
    LaunchedEffect(shelfKey, shelfTitle) {
        viewModel.initialize(shelfKey, shelfTitle)
    }

    // remember keeps these values across recompositions but not across configuration changes, so
    // an open sheet closes on rotation.
    var longPressBook by remember { mutableStateOf<Book?>(null) }
    var showShelfOptions by remember { mutableStateOf(false) }

    // Callbacks are passed in as view model method references, so the content composable holds no
    // view model and can be previewed with stub state.
    DiscoveryShelfDetailContent(
        uiState = uiState,
        onNavigateBack = { navController.popBackStack() },
        onBookClick = { bookId ->
            navController.navigate(Screen.bookDetails(bookId = bookId))
        },
        onBookLongClick = { book -> longPressBook = book },
        onTitleClick = { showShelfOptions = true },
        onLoadMore = viewModel::loadMore,
        onToggleViewMode = viewModel::toggleViewMode,
        onRefresh = viewModel::refresh,
        onCycleFilter = viewModel::cycleFilter,
    )

    // The sheet stays shown until its onDismiss resets the flag; refresh here calls the same view
    // model method as pull to refresh.
    if (showShelfOptions) {
        DiscoveryShelfOptionsSheet(
            title = uiState.title,
            onRefresh = viewModel::refresh,
            // The dashboard's view model dismisses the shelf on the server and drops it from its rows.
            onDontRecommend = { browseViewModel.dismissDiscoveryShelf(shelfKey); navController.popBackStack() },
            onDismiss = { showShelfOptions = false },
        )
    }

    // A non-null book shows the action sheet. Each action captures the book as it was when
    // long-pressed, and dismissing clears it.
    longPressBook?.let { book ->
        BookActionSheet(
            book = book,
            isRead = book.isRead,
            onDismiss = { longPressBook = null },
            onToggleRead = { viewModel.toggleRead(book) },
            onBlocked = viewModel::removeBlockedBook,
        )
    }
}

/**
 * The default no-op callbacks let callers such as the preview leave out long press, title click
 * and refresh.
 */
@Composable
internal fun DiscoveryShelfDetailContent(
    uiState: DiscoveryShelfDetailUiState,
    onNavigateBack: () -> Unit,
    onBookClick: (Int) -> Unit,
    onBookLongClick: (Book) -> Unit = {},
    onTitleClick: () -> Unit = {},
    onLoadMore: () -> Unit,
    onToggleViewMode: () -> Unit,
    onRefresh: () -> Unit = {},
    onCycleFilter: (BrowseFilterOption) -> Unit,
) {
    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = {
                    Text(
                        text =
                            stringResource(
                                "discovery_shelf_detail_title",
                                discoveryShelfDisplayTitle(uiState.title),
                            ),
                        modifier = Modifier.combinedClickable(onLongClick = onTitleClick, onClick = onTitleClick),
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource("back"),
                        )
                    }
                },
                actions = {
                    GridListToggle(
                        isGridView = uiState.isGridView,
                        onToggle = onToggleViewMode,
                    )
                    FilterButton(
                        tags = uiState.tagOptions,
                        activeFilters = uiState.filters,
                        onCycleFilter = onCycleFilter,
                    )
                },
            )
        },
    ) { paddingValues ->
        val landscape = isLandscape()
        // The scaffold's padding keeps the content clear of the top app bar.
        Column(modifier = Modifier.padding(paddingValues)) {
            // The inline filter row appears only in portrait and only when there are tags. In
            // landscape the top bar's filter button is the only way to change filters.
            if (!landscape && uiState.tagOptions.isNotEmpty()) {
                BrowseFilterRow(
                    tags = uiState.tagOptions,
                    activeFilters = uiState.filters,
                    onCycleFilter = onCycleFilter,
                )
            }

            // isRefreshing drives the pull indicator, and it is separate from the initial-load and
            // load-more flags passed to the collection.
            PullToRefreshWrapper(
                isRefreshing = uiState.isRefreshing,
                onRefresh = onRefresh,
            ) {
                // The collection gets hasMore and both loading flags with onLoadMore, and clicks
                // are reduced to the book id before reaching navigation.
                BookCollection(
                    books = uiState.books,
                    isGrid = uiState.isGridView,
                    onBookClick = { book -> onBookClick(book.id) },
                    onBookLongClick = onBookLongClick,
                    hasMore = uiState.hasMore,
                    isLoading = uiState.isLoading,
                    isLoadingMore = uiState.isLoadingMore,
                    onLoadMore = onLoadMore,
                )
            }
        }
    }
}

/**
 * The preview sets only the title and three books, and every other field takes the state class's
 * default.
 */
@Preview
@Composable
private fun DiscoveryShelfDetailContentPreview() {
    MaterialTheme {
        DiscoveryShelfDetailContent(
            uiState =
                DiscoveryShelfDetailUiState(
                    title = "Recommended For You",
                    books = listOf(
                        Book(id = 1, title = "Discovered Book 1", author = "Author One"),
                        Book(id = 2, title = "Discovered Book 2", author = "Author Two"),
                        Book(id = 3, title = "Discovered Book 3", author = "Author Three"),
                    ),
                ),
            onNavigateBack = {},
            onBookClick = {},
            onLoadMore = {},
            onToggleViewMode = {},
            onCycleFilter = {},
        )
    }
}
