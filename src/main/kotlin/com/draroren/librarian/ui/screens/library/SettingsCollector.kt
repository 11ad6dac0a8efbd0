/*
 * Applies each settings emission to the UI state, restoring filter, sort, search, view mode,
 * library path and pinning. It then mirrors the search query into the applied query and resets
 * paging.
 */
package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.domain.settings.AppSettings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

// ---------------------------------------------------------------------------
// SettingsCollector — replay of persisted UI state.
// ---------------------------------------------------------------------------

internal class SettingsCollector(private val viewModel: LibraryViewModel, private val scope: CoroutineScope) :
    FlowCollector<AppSettings> {
    override suspend fun emit(settings: AppSettings) {
        val current = viewModel._uiState.value
        // The sort is matched by enum name, and an unknown name keeps the current sort.
        val persistedSort = BookSort.entries.firstOrNull { it.name == settings.librarySort } ?: current.selectedSort
        // valueOf throws for an unknown name, and runCatching turns that into null so the current
        // direction is kept.
        val persistedDirection = scope.runCatching { SortDirection.valueOf(settings.librarySortDirection) }.getOrNull()
            ?: current.sortDirection
        viewModel._uiState.value =
            current.copy(
                selectedFilter = settings.lastLibraryFilter,
                selectedSort = persistedSort,
                sortDirection = persistedDirection,
                searchQuery = settings.librarySearchQuery,
                isGridView = settings.isLibraryGridView,
                libraryRoot = settings.localLibraryPath,
                pinInProgressBooks = settings.pinInProgressBooks,
            )
        viewModel.appliedSearchQuery.value = settings.librarySearchQuery
        // Called last, once both the UI state and the applied query hold the persisted values.
        viewModel.resetLibraryPage()
    }
}
