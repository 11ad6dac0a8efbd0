/*
 * Saves the selected descriptor, read once when called, as the title font override; a null
 * selection is passed on as null.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.MutableState

import com.draroren.librarian.domain.settings.SettingsManager

internal suspend fun setTitleFontOverride(
    settingsManager: SettingsManager,
    selectedDescriptor: MutableState<String?>
) {
    settingsManager.updateTitleFontOverride(selectedDescriptor.value)
}
