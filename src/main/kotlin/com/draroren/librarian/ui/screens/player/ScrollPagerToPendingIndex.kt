/*
 * Suspends while the pager animates to the pending page index.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollPagerToPendingIndex(
    pagerState: PagerState,
    index: Int
) {
    pagerState.animateScrollToPage(index)
}
