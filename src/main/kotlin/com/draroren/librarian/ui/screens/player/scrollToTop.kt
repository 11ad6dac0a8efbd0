/*
 * Suspends while animating the given lazy list to its first item.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
