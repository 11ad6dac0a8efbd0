package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.pager.PagerState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Pager-wide pointer-input handler that toggles on long-press: if currently on the main
 * pager page, jumps to page [firstLongPressScreenIndex] + 1; otherwise returns to the
 * main page.
 */
internal class PagerLongPressHandler(
    private val pagerState: PagerState,
    private val firstLongPressScreenIndex: Int,
    private val pagerScope: CoroutineScope
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Only long-press is handled. The callback is not a suspend context, so the scroll is
        // launched in pagerScope.
        detectTapGestures(
            onLongPress = {
                val targetPage = if (pagerState.currentPage == 0) {
                    // Page is one past the screen index because page 0 is the main player. This
                    // value is not range-checked here.
                    firstLongPressScreenIndex + 1
                } else {
                    0
                }

                pagerScope.launch { pagerState.animateScrollToPage(targetPage) }
            }
        )
    }
}
