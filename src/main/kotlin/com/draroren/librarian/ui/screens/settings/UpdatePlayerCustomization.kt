/*
 * Turns a toggled row into a saved player customization change. The caller passes the toggled
 * label and the label string for each flag. The label picks which boolean field gets newValue. The
 * result always goes to the settings manager.
 */
package com.draroren.librarian.ui.screens.settings

import com.draroren.librarian.domain.settings.PlayerCustomization
import com.draroren.librarian.domain.settings.SettingsManager

suspend fun updatePlayerCustomization(
    label: String,
    progressAboveCover: String,
    playerCustomization: PlayerCustomization,
    newValue: Boolean,
    showFullProgressBar: String,
    compactProgressText: String,
    showChapterInfo: String,
    showTimeRemaining: String,
    settingsManager: SettingsManager
) {
    // The toggled label decides which customization flag receives the new value
    val updatedConfig = when (label) {
        // Branches are checked in order, so if two label arguments hold the same text, only the
        // earlier field is changed.
        progressAboveCover -> playerCustomization.copy(showProgressAboveCover = newValue)
        showFullProgressBar -> playerCustomization.copy(showFullProgressBar = newValue)
        compactProgressText -> playerCustomization.copy(compactProgressText = newValue)
        showChapterInfo -> playerCustomization.copy(showChapterInfo = newValue)
        showTimeRemaining -> playerCustomization.copy(showTimeRemaining = newValue)
        else -> playerCustomization
    }
    // An unmatched label still reaches this call and saves the customization unchanged.
    settingsManager.updatePlayerCustomization(updatedConfig)
}
