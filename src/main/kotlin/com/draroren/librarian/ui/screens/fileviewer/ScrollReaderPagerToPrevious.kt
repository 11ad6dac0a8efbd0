/*
 * Animates the pager one page back from its current page.
 */
package com.draroren.librarian.ui.screens.fileviewer

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollReaderPagerToPrevious(pagerState: PagerState) {
    pagerState.animateScrollToPage(pagerState.currentPage - 1)
}
