package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Auto-hide the play/pause overlay after a delay. */
internal suspend fun hideOverlayAfterDelay(showOverlay: MutableState<Boolean>) {
	// Returns at once when hidden; otherwise hides after 2000 ms.
	if (showOverlay.value) {
		delay(2000)
		showOverlay.value = false
	}
}
