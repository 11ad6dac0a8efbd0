package com.draroren.librarian.ui.screens.browse.series

import com.draroren.librarian.data.remote.dto.SeriesDto

class ToggleSeriesFavorite(
    private val seriesListViewModel: SeriesListViewModel,
    private val series: SeriesDto,
) : () -> Unit {
    override fun invoke() {
        // Sends the favorite flag as captured with this series.
        seriesListViewModel.toggleSeriesFavorite(series.id, series.isFavorite)
    }
}
