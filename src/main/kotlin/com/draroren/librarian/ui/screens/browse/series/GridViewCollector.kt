/*
 * Recomputes on each settings emission whether the series list shows as a grid, through the view
 * model's viewMode, and stores that flag in the UI state.
 */
package com.draroren.librarian.ui.screens.browse.series

import com.draroren.librarian.domain.settings.AppSettings
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class GridViewCollector(private val viewModel: SeriesListViewModel) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        viewModel._uiState.update {
            it.copy(isGridView = viewModel.viewMode.isGridView(value))
        }
    }
}
