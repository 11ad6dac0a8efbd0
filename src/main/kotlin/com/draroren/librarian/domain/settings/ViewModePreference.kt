/*
 * Keeps a grid-or-list flag per screen in AppSettings.viewModePreferences under screenKey,
 * defaulting to defaultIsGridView when unset; writes go through SettingsManager.
 */
package com.draroren.librarian.domain.settings

/**
 * Shared utility for managing per-screen view mode preferences (grid vs list).
 */
class ViewModePreference(
    private val settingsManager: SettingsManager,
    private val screenKey: String,
    private val defaultIsGridView: Boolean = true,
) {
    fun isGridView(settings: AppSettings): Boolean =
        settings.viewModePreferences[screenKey] ?: defaultIsGridView

    /**
     * Negates the caller's value, not the stored one, so pass the currently shown state.
     */
    suspend fun toggle(currentIsGridView: Boolean) {
        settingsManager.updateViewModePreference(screenKey, !currentIsGridView)
    }

    suspend fun setGridView(isGridView: Boolean) {
        settingsManager.updateViewModePreference(screenKey, isGridView)
    }
}
