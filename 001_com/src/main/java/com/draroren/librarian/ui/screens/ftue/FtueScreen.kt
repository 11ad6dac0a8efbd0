package com.draroren.librarian.ui.screens.ftue

import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.draroren.librarian.domain.settings.SettingsManager

private suspend fun saveSkinId(settingsManager: SettingsManager, skinId: String) {
    settingsManager.updatePlayer2SkinId(skinId)
}

private suspend fun nextPageOrFinish(
    pagerState: PagerState,
    totalPages: Int,
    settingsManager: SettingsManager,
    onComplete: () -> Unit,
) {
    // Pages are 0-indexed, so totalPages - 1 is the last page, where this finishes instead of
    // scrolling.
    if (pagerState.currentPage < totalPages - 1) {
        pagerState.animateScrollToPage(pagerState.currentPage + 1)
    } else {
        // onComplete runs only after this suspending write returns.
        settingsManager.updateHasSeenFtue(true)
        onComplete()
    }
}

private suspend fun animateToPreviousPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(pagerState.currentPage - 1)
}

private suspend fun advancePageOrFinish(
    isLastPage: Boolean,
    settingsManager: SettingsManager,
    onComplete: () -> Unit,
    pagerState: PagerState,
) {
    if (isLastPage) {
        settingsManager.updateHasSeenFtue(true)
        onComplete()
    } else {
        pagerState.animateScrollToPage(pagerState.currentPage + 1)
    }
}

private suspend fun blinkAndShowMessage(
    pagerState: PagerState,
    snackbarHostState: SnackbarHostState,
    message: String,
    blinkTrigger: MutableState<Int>,
) {
    // Scrolling to the current page snaps back any partial drag offset.
    pagerState.scrollToPage(pagerState.currentPage)
    // Incrementing gives a new value on each call, so repeated blinks are still observed.
    blinkTrigger.value++
    snackbarHostState.showSnackbar(message)
}
