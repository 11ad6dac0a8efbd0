/*
 * Saves the pager's current page index under the given key; when the key is null, nothing is
 * written.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.pager.PagerState
import com.draroren.librarian.domain.settings.SettingsManager

/** Persist the current pager 'page' index. */
internal suspend fun saveScrollPosition(
	stateKey: String?,
	settingsManager: SettingsManager,
	pagerState: PagerState,
) {
	if (stateKey != null) {
		settingsManager.updateScrollPosition(stateKey, pagerState.currentPage, 0)
	}
}
