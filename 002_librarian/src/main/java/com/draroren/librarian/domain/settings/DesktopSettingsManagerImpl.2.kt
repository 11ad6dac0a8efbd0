package com.draroren.librarian.domain.settings

import com.draroren.librarian.domain.ui.PlayerUIConfiguration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.Properties

// Keeps settings in a state flow and stores each persisted change in the properties, then saves them.
class DesktopSettingsManagerImpl : SettingsManager {

    /**
     * When decoding, this instance skips keys the target class does not declare instead of
     * throwing. Encoding is unaffected.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val properties = Properties()
    private val _settings: MutableStateFlow<AppSettings> = MutableStateFlow(AppSettings())

    override suspend fun updatePlayerBackgroundOverride(override: PlayerBackgroundOverride?) {
        // The flow is updated before the save, so collectors see the new value even if saving
        // throws.
        _settings.value = _settings.value.copy(playerBackgroundOverride = override)
        // A null override removes the key instead of storing it, because Properties, being a
        // Hashtable, rejects null values. A missing key therefore means no override.
        if (override == null) {
            properties.remove("player_background_override")
        } else {
            // The override is kept as one JSON string under a single key.
            properties.setProperty("player_background_override", json.encodeToString<PlayerBackgroundOverride>(override))
        }
        saveSettings()
    }

    override suspend fun updateFileBrowseMode(mode: FileBrowseMode) {
        _settings.value = _settings.value.copy(fileBrowseMode = mode)
        // The constant's name is stored, so renaming a constant changes what gets written.
        properties.setProperty("file_browse_mode", mode.name)
        saveSettings()
    }

    override suspend fun updateLastLibraryFilter(filter: String) {
        _settings.value = _settings.value.copy(lastLibraryFilter = filter)
        properties.setProperty("last_library_filter", filter)
        saveSettings()
    }

    override suspend fun updateLibrarySort(sort: String) {
        _settings.value = _settings.value.copy(librarySort = sort)
        properties.setProperty("library_sort", sort)
        saveSettings()
    }

    override suspend fun updateLibrarySortDirection(direction: String) {
        _settings.value = _settings.value.copy(librarySortDirection = direction)
        properties.setProperty("library_sort_direction", direction)
        saveSettings()
    }

    override suspend fun updateLibrarySearchQuery(query: String) {
        _settings.value = _settings.value.copy(librarySearchQuery = query)
        properties.setProperty("library_search_query", query)
        saveSettings()
    }

    override suspend fun updateLastFolderPath(path: String) {
        _settings.value = _settings.value.copy(lastFolderPath = path)
        properties.setProperty("last_folder_path", path)
        saveSettings()
    }

    // Scroll positions, view modes and selected tabs are kept in memory only.
    override suspend fun updateScrollPosition(screenKey: String, index: Int, offset: Int) {
        val currentSettings = _settings.value
        // A fresh map is built rather than editing the current one, so the previous state value
        // stays unchanged. Writing to an existing screenKey replaces its earlier position.
        val updatedPositions = currentSettings.scrollPositions.toMutableMap()
        updatedPositions[screenKey] = ScrollPosition(index, offset)
        _settings.value = currentSettings.copy(scrollPositions = updatedPositions)
    }

    override suspend fun updateViewModePreference(screenKey: String, isGridView: Boolean) {
        val currentSettings = _settings.value
        // This follows the same copy-then-replace rule as scroll positions. The last value written
        // for a screenKey wins.
        val updatedPreferences = currentSettings.viewModePreferences.toMutableMap()
        updatedPreferences[screenKey] = isGridView
        _settings.value = currentSettings.copy(viewModePreferences = updatedPreferences)
    }

    override suspend fun updateSelectedTabPreference(screenKey: String, tab: String) {
        val currentSettings = _settings.value
        val updatedPreferences = currentSettings.selectedTabPreferences.toMutableMap()
        updatedPreferences[screenKey] = tab
        _settings.value = currentSettings.copy(selectedTabPreferences = updatedPreferences)
    }

    override suspend fun updateDefaultPlaybackSpeed(speed: Float) {
        _settings.value = _settings.value.copy(defaultPlaybackSpeed = speed)
        // Float.toString does not depend on locale, so 1.5f is always stored as "1.5".
        properties.setProperty("default_playback_speed", speed.toString())
        saveSettings()
    }

    override suspend fun updateAutoSkipSilences(enabled: Boolean) {
        _settings.value = _settings.value.copy(autoSkipSilences = enabled)
        properties.setProperty("auto_skip_silences", enabled.toString())
        saveSettings()
    }

    override suspend fun updateAutoStartPlayback(enabled: Boolean) {
        _settings.value = _settings.value.copy(autoStartPlayback = enabled)
        properties.setProperty("auto_start_playback", enabled.toString())
        saveSettings()
    }

    override suspend fun updateColorPalette(palette: ColorPalette) {
        _settings.value = _settings.value.copy(colorPalette = palette)
        properties.setProperty("color_palette", palette.name)
        saveSettings()
    }

    override suspend fun saveCustomColorPalette(palette: CustomColorPalette) {
        // Does nothing on desktop.
    }

    override suspend fun updateActiveCustomPalette(paletteId: String) {
        // Does nothing on desktop.
    }

    override suspend fun deleteCustomColorPalette(paletteId: String) {
        // Does nothing on desktop.
    }

    override suspend fun updatePlayerCustomization(customization: PlayerCustomization) {
        _settings.value = _settings.value.copy(playerCustomization = customization)
        saveSettings()
    }

    override suspend fun updatePlayerUIConfiguration(configuration: PlayerUIConfiguration) {
        _settings.value = _settings.value.copy(playerUIConfiguration = configuration)
        properties.setProperty("player_ui_configuration", json.encodeToString<PlayerUIConfiguration>(configuration))
        saveSettings()
    }

    override suspend fun updateWidgetSettings(widgetSettings: WidgetSettings) {
        _settings.value = _settings.value.copy(widgetSettings = widgetSettings)
        saveSettings()
    }

}
