/*
 * Renders one row of the series list as a card with three actions: click opens the series through
 * NavigateToSeriesBooks, long click hands the series and the two caller-owned context-menu states
 * to SetContextMenuSeries, and retry calls the view model's refreshSeries.
 */
package com.draroren.librarian.ui.screens.browse.series

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.draroren.librarian.data.remote.dto.SeriesDto
import com.draroren.librarian.ui.components.SeriesCard

private class SeriesListItemContent(
    private val items: List<SeriesDto>,
    private val navController: NavController,
    private val seriesListViewModel: SeriesListViewModel,
    private val contextMenuSeriesIdState: MutableState<Int?>,
    private val contextMenuSeriesNameState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, it: Int) {
        // The index must be within items; an index past the end throws.
        val series = items[it]
        SeriesCard(
            series = series,
            onClick = remember(navController, series) {
                NavigateToSeriesBooks(navController, series)
            },
            onLongClick = remember(series) {
                SetContextMenuSeries(series, contextMenuSeriesIdState, contextMenuSeriesNameState)
            },
            onRetry = remember(seriesListViewModel) { seriesListViewModel::refreshSeries },
        )
    }
}
