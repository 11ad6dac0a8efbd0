/*
 * Holds reusable composable lambdas for the authors-by-genre screen: icons and labels for the bar
 * and actions, footer items for the lazy list, and a preview of the screen content with no
 * authors. Each lambda is a property of a single object, so it is created once and the same
 * instance is handed out on every read, even across recompositions. The lambdas read theme colors
 * and localized strings only when they run, so they must be invoked inside a composition where a
 * MaterialTheme is in effect.
 */
package com.draroren.librarian.ui.screens.browse.genre

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.ui.util.stringResource

/**
 * Internal class to hold lambda instances to avoid recreating them
 */
internal object ComposableSingletonsAuthorsByGenreScreenKt {
    /**
     * Tinted with onPrimary, the theme color meant for content drawn on the primary color; the
     * content description is looked up by the "back" string key.
     */
    internal val backIcon: @Composable () -> Unit = {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = stringResource("back"),
                        tint = MaterialTheme.colorScheme.onPrimary
                    )
    }

    /**
     * Uses the same onPrimary tint as the back icon, with its description taken from the "search"
     * key.
     */
    internal val searchIcon: @Composable () -> Unit = {
                        Icon(
                            Icons.Default.Search,
                            contentDescription = stringResource("search"),
                            tint = MaterialTheme.colorScheme.onPrimary
                        )
    }

    /**
     * The null content description makes accessibility services skip this icon, so the item it
     * sits in must carry the meaning.
     */
    internal val selectedIcon: @Composable () -> Unit = {
            Icon(Icons.Default.Check, contentDescription = null)
    }

    internal val selectRandomText: @Composable () -> Unit = {
            Text(stringResource("search_select_random"))
    }

    internal val refreshText: @Composable () -> Unit = {
                            Text(stringResource("refresh"))
    }

    /**
     * Also has no content description; it relies on an accompanying label such as refreshText.
     */
    internal val refreshIcon: @Composable () -> Unit = {
                    Icon(Icons.Default.Refresh, contentDescription = null)
    }

    /**
     * The LazyItemScope receiver lets this be passed directly as lazy list item content; it shows
     * a full-width padded box that centers a spinner.
     */
    internal val loadingMoreItem: @Composable LazyItemScope.() -> Unit = {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // The fixed 24dp size keeps the spinner small inside the padded row.
                        CircularProgressIndicator(modifier = Modifier.size(24.dp))
                    }
    }

    /**
     * Drawn in onSurfaceVariant with bodyMedium, a muted full-width line for the end of the author
     * list.
     */
    internal val noMoreAuthorsItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource("browse_no_more_authors"),
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    /**
     * Empty authors with isLoading false puts the content in its empty case; every callback is a
     * no-op, the BOOKS tab is selected, and remember keeps one SnackbarHostState across
     * recompositions.
     */
    internal val emptyAuthorsPreview: @Composable () -> Unit = {
        AuthorsByGenreContent(
            uiState = AuthorsByGenreUiState(authors = emptyList(), isLoading = false, genreName = "Science Fiction"),
            booksUiState = GenreBooksTabUiState(),
            seriesUiState = GenreSeriesTabUiState(),
            selectedTab = GenreDetailTab.BOOKS,
            onTabSelected = {},
            landscape = false,
            onNavigateBack = {},
            onSearchQueryChanged = {},
            onCloseSearch = {},
            onSortOrderChanged = {},
            onBooksSortChanged = {},
            onSeriesSortChanged = {},
            onToggleBooksViewMode = {},
            onToggleSeriesViewMode = {},
            onLoadMoreBooks = {},
            onLoadMoreSeries = {},
            onRefresh = {},
            onSelectRandom = {},
            onAuthorClick = {},
            onBookClick = {},
            onSeriesClick = {},
            onCycleBooksFilter = {},
            onCycleSeriesFilter = {},
            onNavigateToSettings = {},
            onNavigateToLookAndFeel = {},
            snackbarHostState = remember { SnackbarHostState() },
            showSearchBar = false,
            onShowSearchBarChanged = {},
        )
    }
}
