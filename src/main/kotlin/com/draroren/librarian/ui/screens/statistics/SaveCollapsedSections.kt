package com.draroren.librarian.ui.screens.statistics

import com.draroren.librarian.domain.settings.SettingsManager

/**
 * Persists the set of collapsed statistics sections.
 */
private suspend inline fun saveCollapsedSections(
    settingsManager: SettingsManager,
    updatedSections: Set<String>,
) {
    // Suspends until the settings update returns; the whole updated set is passed each time.
    settingsManager.updateStatisticsCollapsedSections(updatedSections)
}
