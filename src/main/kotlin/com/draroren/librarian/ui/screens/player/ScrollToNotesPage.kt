package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.pager.PagerState

/** Jump to the notes page when a jump has been requested. */
internal suspend fun scrollToNotesPage(
	notesJumpState: NotesJumpState?,
	pagerState: PagerState,
) {
	// A requestId of 0 or less means no jump; page 1 is notes.
	if (notesJumpState != null && notesJumpState.requestId > 0) {
		pagerState.animateScrollToPage(1)
	}
}
