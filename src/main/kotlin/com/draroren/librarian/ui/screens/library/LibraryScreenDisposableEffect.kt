/*
 * When the library screen leaves composition, clears the scanner cache, stops the view model's
 * periodic refresh and saves the scroll position.
 */
package com.draroren.librarian.ui.screens.library

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import com.draroren.librarian.domain.local.LocalScanner

/**
 * LibraryScreen internal composable.
 */
@Composable
internal fun LibraryScreenDisposableEffect(
    localScanner: LocalScanner,
    libraryViewModel: LibraryViewModel,
    gridState: LazyGridState,
    listState: LazyListState,
    uiState: State<LibraryUiState>
) {
    // Keyed on localScanner, so passing a different scanner instance runs this cleanup and
    // registers it again without the screen being left.
    DisposableEffect(localScanner) {
        onDispose {
            // Runs before the view model calls, so the cache is cleared even if saving scroll
            // state is what the view model handles last.
            localScanner.clearCache()
            // Stop periodic refresh when leaving Library screen.
            libraryViewModel.stopPeriodicRefresh()
            // Save the scroll position of whichever layout is currently shown.
            if (uiState.value.isGridView) {
                // isGridView is read at dispose time, so the grid position is saved only if the
                // grid was showing when the screen was left; for example, item 12 scrolled 40 px
                // saves index 12 and offset 40.
                libraryViewModel.saveScrollState(
                    index = gridState.firstVisibleItemIndex,
                    offset = gridState.firstVisibleItemScrollOffset
                )
            } else {
                // The list state is used only when the list layout is showing; the grid state is
                // ignored here.
                libraryViewModel.saveScrollState(
                    index = listState.firstVisibleItemIndex,
                    offset = listState.firstVisibleItemScrollOffset
                )
            }
        }
    }
}
