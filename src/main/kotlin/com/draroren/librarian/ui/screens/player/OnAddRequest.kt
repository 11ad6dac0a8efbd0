package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState

/** Requests a new note on the notes page, otherwise a new character. */
internal suspend fun onAddRequest(pagerState: PagerState, addNoteRequest: MutableIntState, addCharacterRequest: MutableIntState) {
	if (pagerState.currentPage == 1) {
		// Each increment signals one request; the counter is never reset here.
		addNoteRequest.intValue++
	} else {
		addCharacterRequest.intValue++
	}
}
