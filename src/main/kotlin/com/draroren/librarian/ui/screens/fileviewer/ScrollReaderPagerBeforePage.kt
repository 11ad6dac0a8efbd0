/*
 * Jumps, without animation, to a one-based page number, so page 1 is index 0.
 */
package com.draroren.librarian.ui.screens.fileviewer

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollReaderPagerToPage(pagerState: PagerState, page: Int) {
    pagerState.scrollToPage(page - 1)
}
