/*
 * Builds the browse dashboard as one vertically scrolling column. The column holds quick-access
 * cards, a "recently added" horizontal pager, one pager per discovery shelf, a surprise-me button
 * and optional caller content. Every user action is forwarded to a callback, and all data comes
 * from BrowseUiState. The only state owned here is the scroll state of each list. A helper gives
 * the recent-books row its LazyListState, and that state does three things: it restores the saved
 * position once, writes the position back when it leaves composition, and asks for more books when
 * the row nears its end.
 */
package com.draroren.librarian.ui.screens.browse

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.LibraryBooks
import androidx.compose.material.icons.automirrored.filled.PlaylistPlay
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.CollectionsBookmark
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.DiscoveryShelf
import com.draroren.librarian.ui.components.HorizontalBookPagerSection
import com.draroren.librarian.ui.util.RegisterKeyboardListNavigation
import com.draroren.librarian.ui.util.desktopDragScroll
import com.draroren.librarian.ui.util.stringResource

import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Lays out the dashboard from browseUiState without holding data of its own. getSavedScrollState
 * and saveScrollState act as a pair for the recent-books row only: one is read once when the row
 * appears, the other is written when it is disposed. onLoadMoreRecentBooks may be called more than
 * once over a session, so the caller decides when to stop by updating hasMoreRecentBooks and the
 * loading flags.
 */
@Composable
fun BrowseDashboardContent(
    browseUiState: BrowseUiState,
    onBookClick: (borrowboxId: Int) -> Unit,
    onBookLongClick: (Book) -> Unit = {},
    onDiscoveryShelfLongClick: (DiscoveryShelf) -> Unit = {},
    onGenreClick: () -> Unit,
    onAuthorClick: () -> Unit,
    onSeriesClick: () -> Unit,
    onFavoritesClick: () -> Unit,
    onListsClick: () -> Unit,
    onSearchClick: () -> Unit,
    onShowMoreRecentBooks: () -> Unit,
    onLoadMoreRecentBooks: () -> Unit,
    onRefreshRecentBooks: () -> Unit,
    getSavedScrollState: suspend () -> Pair<Int, Int>,
    saveScrollState: (index: Int, offset: Int) -> Unit,
    onShelfShowMore: (shelfKey: String) -> Unit = {},
    onSurpriseMeClick: () -> Unit = {},
    isSurpriseMeLoading: Boolean = false,
    bottomContent: (@Composable () -> Unit)? = null,
) {
    // The outer vertical offset is only remembered, not passed to saveScrollState, so it lasts
    // only as long as this composition.
    val scrollState = rememberScrollState()
    val recentBooksListState = rememberBrowseRecentBooksListState(
        recentBookCount = browseUiState.recentBooks.size,
        hasMoreRecentBooks = browseUiState.hasMoreRecentBooks,
        isLoading = browseUiState.isLoading,
        isLoadingMoreRecentBooks = browseUiState.isLoadingMoreRecentBooks,
        getSavedScrollState = getSavedScrollState,
        saveScrollState = saveScrollState,
        onLoadMoreRecentBooks = onLoadMoreRecentBooks,
    )
    RegisterKeyboardListNavigation(recentBooksListState, Orientation.Horizontal)

    // desktopDragScroll is given the same scrollState as verticalScroll, so drag gestures and
    // normal scrolling move a single shared offset.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .desktopDragScroll(
                state = scrollState,
                orientation = Orientation.Vertical,
            ),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // The series card is left out for the LibriVox catalog. The favorites card then fills that
        // row alone.
        BrowseQuickAccessGrid(
            showSeries = !browseUiState.isLibrivoxCatalog,
            onGenreClick = onGenreClick,
            onAuthorClick = onAuthorClick,
            onSeriesClick = onSeriesClick,
            onFavoritesClick = onFavoritesClick,
            onListsClick = onListsClick,
            onSearchClick = onSearchClick,
        )
        // Only this pager receives recentBooksListState, so restoring the saved position, saving
        // it and loading more books apply to recent books alone. Long-pressing the header triggers
        // a refresh.
        HorizontalBookPagerSection(
            title = stringResource("recently_added"),
            books = browseUiState.recentBooks,
            onBookClick = onBookClick,
            onBookLongClick = onBookLongClick,
            onHeaderLongClick = onRefreshRecentBooks,
            onSeeMoreClick = onShowMoreRecentBooks,
            listState = recentBooksListState,
            isLoadingMore = browseUiState.isLoadingMoreRecentBooks,
            isRefreshing = browseUiState.isRefreshingRecentBooks,
            emptyMessage = stringResource("browse_no_recent_books"),
        )
        // Each shelf gets its own pager, with no list state passed in. A shelf shows its refresh
        // indicator while its shelfKey is in refreshingDiscoveryShelfKeys, and "see more" appears
        // only when shelf.hasMore is true.
        browseUiState.discoveryShelves.forEach { shelf ->
            HorizontalBookPagerSection(
                title = discoveryShelfDisplayTitle(shelf.title),
                books = shelf.books,
                onBookClick = onBookClick,
                onBookLongClick = onBookLongClick,
                onHeaderLongClick = { onDiscoveryShelfLongClick(shelf) },
                onSeeMoreClick = { onShelfShowMore(shelf.shelfKey) },
                isRefreshing = shelf.shelfKey in browseUiState.refreshingDiscoveryShelfKeys,
                showSeeMore = shelf.hasMore,
            )
        }
        SurpriseMeButton(
            onClick = onSurpriseMeClick,
            isLoading = isSurpriseMeLoading,
        )
        // When bottomContent is null nothing is drawn. The trailing spacer still follows either
        // way.
        bottomContent?.invoke()
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Combines three effects on one remembered LazyListState and returns that state for the pager to
 * use. The three effects restore the position once, save it on dispose and trigger paging.
 */
@Composable
private fun rememberBrowseRecentBooksListState(
    recentBookCount: Int,
    hasMoreRecentBooks: Boolean,
    isLoading: Boolean,
    isLoadingMoreRecentBooks: Boolean,
    getSavedScrollState: suspend () -> Pair<Int, Int>,
    saveScrollState: (index: Int, offset: Int) -> Unit,
    onLoadMoreRecentBooks: () -> Unit,
): LazyListState {
    val listState = rememberLazyListState()
    RegisterKeyboardListNavigation(listState, Orientation.Horizontal)

    // Keyed on Unit, so this runs once each time the composable enters composition. A saved (0, 0)
    // is skipped because the list already starts there. A saved (12, 40) scrolls to item 12,
    // offset by 40 pixels.
    LaunchedEffect(Unit) {
        val (index, offset) = getSavedScrollState()
        if (index > 0 || offset > 0) {
            listState.scrollToItem(index, offset)
        }
    }

    // listState is remembered and never changes, so onDispose runs only when the row leaves
    // composition. At that point it saves the current first visible item and its offset for the
    // next restore.
    DisposableEffect(listState) {
        onDispose {
            saveScrollState(
                listState.firstVisibleItemIndex,
                listState.firstVisibleItemScrollOffset,
            )
        }
    }

    // The effect restarts whenever the count or any flag changes, so the collector always compares
    // against current values. On restart snapshotFlow emits the current last index again. That
    // way, a threshold already crossed while a load was running is re-checked as soon as the load
    // finishes.
    LaunchedEffect(
        listState,
        recentBookCount,
        hasMoreRecentBooks,
        isLoading,
        isLoadingMoreRecentBooks,
    ) {
        // distinctUntilChanged reduces scroll frames to one check per change of the last visible
        // index. For example, with 20 books the threshold is 17. Seeing item 17, 18 or 19 calls
        // onLoadMoreRecentBooks if more exist and nothing is loading. A null index, meaning
        // nothing is laid out, never triggers a call.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
            .distinctUntilChanged()
            .collect { lastVisibleIndex ->
                if (
                    lastVisibleIndex != null &&
                    lastVisibleIndex >= recentBookCount - 3 &&
                    hasMoreRecentBooks &&
                    !isLoading &&
                    !isLoadingMoreRecentBooks
                ) {
                    // Repeated requests are held back by the loading flags here and by distinct
                    // indices. The effect itself does not de-duplicate beyond that.
                    onLoadMoreRecentBooks()
                }
            }
    }

    return listState
}

/**
 * Three rows of cards, usually two per row. Modifier.weight(1f) splits each row's width equally
 * among the cards present, so a row with one card gives it the full width.
 */
@Composable
private fun BrowseQuickAccessGrid(
    showSeries: Boolean,
    onGenreClick: () -> Unit,
    onAuthorClick: () -> Unit,
    onSeriesClick: () -> Unit,
    onFavoritesClick: () -> Unit,
    onListsClick: () -> Unit,
    onSearchClick: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            BrowseQuickAccessCard(
                title = stringResource("browse_genres"),
                icon = Icons.Default.Category,
                containerColor = MaterialTheme.colorScheme.primaryContainer,
                contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                onClick = onGenreClick,
                modifier = Modifier.weight(1f),
            )
            BrowseQuickAccessCard(
                title = stringResource("browse_authors"),
                icon = Icons.Default.Person,
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
                contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                onClick = onAuthorClick,
                modifier = Modifier.weight(1f),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            if (showSeries) {
                BrowseQuickAccessCard(
                    title = stringResource("browse_series"),
                    icon = Icons.AutoMirrored.Filled.LibraryBooks,
                    containerColor = MaterialTheme.colorScheme.secondaryContainer,
                    contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
                    onClick = onSeriesClick,
                    modifier = Modifier.weight(1f),
                )
            }
            BrowseQuickAccessCard(
                title = stringResource("library_favorites"),
                icon = Icons.Default.CollectionsBookmark,
                containerColor = MaterialTheme.colorScheme.tertiaryContainer,
                contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
                onClick = onFavoritesClick,
                modifier = Modifier.weight(1f),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            BrowseQuickAccessCard(
                title = stringResource("lists_title"),
                icon = Icons.AutoMirrored.Filled.PlaylistPlay,
                containerColor = MaterialTheme.colorScheme.primaryContainer,
                contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                onClick = onListsClick,
                modifier = Modifier.weight(1f),
            )
            BrowseQuickAccessCard(
                title = stringResource("nav_search"),
                icon = Icons.Default.Search,
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
                contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                onClick = onSearchClick,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * The whole card is clickable. The icon has no contentDescription because the title text next to
 * it already labels the card. The icon's backing tile reuses contentColor at 12% alpha, so it
 * follows whichever color pair the caller passes. A long title is cut to one line with an
 * ellipsis.
 */
@Composable
private fun BrowseQuickAccessCard(
    title: String,
    icon: ImageVector,
    containerColor: Color,
    contentColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Card(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = containerColor),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = contentColor.copy(alpha = 0.12f),
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(10.dp)
                        .size(24.dp),
                    tint = contentColor,
                )
            }
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                color = contentColor,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * The button is disabled while isLoading is true, so repeated taps cannot start a second request.
 * The spinner and the shuffle icon are both 20dp, so the label keeps its position when the state
 * flips.
 */
@Composable
internal fun SurpriseMeButton(
    onClick: () -> Unit,
    isLoading: Boolean,
    modifier: Modifier = Modifier,
) {
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        enabled = !isLoading,
    ) {
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp,
            )
        } else {
            Icon(
                imageVector = Icons.Default.Shuffle,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
            )
        }
        Spacer(Modifier.width(8.dp))
        Text(stringResource("discovery_surprise_me"))
    }
}

/**
 * Previews only the idle state, showing the shuffle icon with the button enabled.
 */
@Preview
@Composable
private fun SurpriseMeButtonPreview() {
    MaterialTheme {
        SurpriseMeButton(onClick = {}, isLoading = false)
    }
}
