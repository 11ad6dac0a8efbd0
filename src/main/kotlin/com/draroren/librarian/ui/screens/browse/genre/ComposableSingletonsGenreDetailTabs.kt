/*
 * Holds three preview lambdas that draw the genre detail tab contents from fixed sample state with
 * empty callbacks. Each builds its own tab UI state and remembers new grid and list scroll states,
 * passing both so either layout the content picks has a state. Covered cases are an empty books
 * tab, a series tab after loading, and a series tab still loading.
 */
package com.draroren.librarian.ui.screens.browse.genre

import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import com.draroren.librarian.data.remote.dto.GenreSeriesItemDto

internal object ComposableSingletonsGenreDetailTabsKt {
    /**
     * Empty books list with isRefreshing false shows what the books tab draws when there is
     * nothing to list and no refresh is running.
     */
    internal val emptyBooksTabPreview: @Composable () -> Unit = {
        GenreBooksTabContent(
            uiState = GenreBooksTabUiState(
                books = emptyList(),
                isRefreshing = false,
            ),
            onBookClick = {},
            onLoadMore = {},
            gridState = rememberLazyGridState(),
            listState = rememberLazyListState(),
        )
    }

    /**
     * A single series with two cover URLs and isLoading false shows a finished series card with
     * covers.
     */
    internal val seriesTabPreview: @Composable () -> Unit = {
        GenreSeriesTabContent(
            uiState = GenreSeriesTabUiState(
                series = listOf(
                    GenreSeriesItemDto(
                        id = 1,
                        name = "The Stormlight Archive",
                        bookCountInGenre = 4,
                        coverUrls = listOf(
                            "https://example.com/1.jpg",
                            "https://example.com/2.jpg",
                        ),
                    ),
                ),
                isLoading = false,
            ),
            onSeriesClick = {},
            onLoadMore = {},
            gridState = rememberLazyGridState(),
            listState = rememberLazyListState(),
        )
    }

    /**
     * The same series leaves coverUrls out, so it takes the DTO's default, and isLoading true
     * shows loading alongside an item that is already present.
     */
    internal val loadingSeriesTabPreview: @Composable () -> Unit = {
        GenreSeriesTabContent(
            uiState = GenreSeriesTabUiState(
                series = listOf(
                    GenreSeriesItemDto(
                        id = 1,
                        name = "The Stormlight Archive",
                        bookCountInGenre = 4,
                    ),
                ),
                isLoading = true,
            ),
            onSeriesClick = {},
            onLoadMore = {},
            gridState = rememberLazyGridState(),
            listState = rememberLazyListState(),
        )
    }
}
