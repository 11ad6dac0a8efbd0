/*
 * Animates the pager to the given index, which is passed through without offset.
 */
package com.draroren.librarian.ui.screens.fileviewer

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollReaderPagerToAudioTarget(pagerState: PagerState, audioTarget: Int) {
    pagerState.animateScrollToPage(audioTarget)
}
