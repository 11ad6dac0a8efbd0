package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.pager.PagerState
import com.draroren.librarian.domain.player2.SecondaryScreen

/**
 * Animate [pagerState] to the page implied by an incoming navigation request, only when one
 * is pending. Page 0 is the main player; page `i + 1` is `secondaryScreens[i]`.
 */
internal suspend fun syncPagerToRequestedScreen(
    screenNavigationState: ScreenNavigationState,
    secondaryScreens: List<SecondaryScreen>,
    pagerState: PagerState
) {
    // A requestId of zero or below means nothing is pending, so the pager stays where the user
    // left it.
    if (screenNavigationState.requestId <= 0) return
    // An id missing from secondaryScreens gives null and returns without scrolling; index 2 maps
    // to page 3.
    val targetPage = when (val targetId = screenNavigationState.targetScreenId) {
        "main", null -> 0
        else -> secondaryScreens.indexOfFirst { it.id == targetId }.takeIf { it >= 0 }?.plus(1)
    } ?: return
    pagerState.animateScrollToPage(targetPage)
}
