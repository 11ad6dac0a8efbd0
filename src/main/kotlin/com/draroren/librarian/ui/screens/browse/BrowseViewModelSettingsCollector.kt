/*
 * Keeps the recent-books layout in the browse UI state in step with app settings: each settings
 * emission rewrites only the grid-view flag, which comes from the view-mode preference.
 */
package com.draroren.librarian.ui.screens.browse

import com.draroren.librarian.domain.settings.AppSettings

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class BrowseViewModelSettingsCollector(
    private val viewModel: BrowseViewModel,
) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        viewModel._uiState.update { state ->
            state.copy(
                isRecentBooksGridView =
                    viewModel.recentBooksViewModePreference.isGridView(value),
            )
        }
    }
}
