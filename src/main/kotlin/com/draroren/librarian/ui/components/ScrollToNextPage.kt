/*
 * Animates the pager forward one page from its current page.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToNextPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(page = pagerState.currentPage + 1)
}
