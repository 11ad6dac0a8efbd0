/*
 * Renders one cell of the series grid as a cover card showing the series name, a formatted book
 * count, its cover URLs and its first author. The open action is built by NavigateToSeriesBooks
 * inside remember, so it is rebuilt only when navController or series changes.
 */
package com.draroren.librarian.ui.screens.browse.series

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.draroren.librarian.data.remote.dto.SeriesDto
import com.draroren.librarian.ui.components.SeriesCoverGridCard
import com.draroren.librarian.ui.util.stringResource

/**
 * Item content for the series grid, called once per visible index with that index.
 */
private class SeriesGridItemContent(
    private val items: List<SeriesDto>,
    private val navController: NavController,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, it: Int) {
        val series = items[it]
        SeriesCoverGridCard(
            seriesName = series.name,
            bookCountLabel = stringResource("browse_series_book_count", series.bookCount),
            coverUrls = series.coverUrls,
            onOpenClick = remember(navController, series) {
                NavigateToSeriesBooks(navController, series)
            },
            authorName = series.authors.firstOrNull(),
        )
    }
}
