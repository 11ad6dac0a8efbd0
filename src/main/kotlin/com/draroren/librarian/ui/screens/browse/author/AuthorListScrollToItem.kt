package com.draroren.librarian.ui.screens.browse.author

import androidx.compose.foundation.lazy.LazyListState

/**
 * Performs a scroll to a specific author index.
 */
internal suspend fun scrollAuthorListToItem(listState: LazyListState, index: Int) {
    // Jumps straight to the index with no animation, suspending until done.
    listState.scrollToItem(index)
}
