package com.draroren.librarian.domain.settings

import com.draroren.librarian.domain.backend.BackendConfig
import java.io.File
import java.util.Properties
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Each update sets the state flow first, then the matching properties key, then calls
 * saveSettings, so observers see the new value before it is written.
 */
class DesktopSettingsManagerImpl : SettingsManager {

    /**
     * ignoreUnknownKeys lets stored JSON with extra fields still decode; encodeDefaults writes
     * every field, not only changed ones.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = true
        encodeDefaults = true
    }

    private val properties = Properties()
    private val connectedBackendsMutex = Mutex()
    /**
     * Resolves to the user's home plus Downloads/Librarian, for example
     * /home/u/Downloads/Librarian.
     */
    private val defaultContentPath = File(System.getProperty("user.home"), "Downloads/Librarian").absolutePath

    private val _settings: MutableStateFlow<AppSettings>

    override suspend fun updateDriveSyncPullCursor(cursor: Long) {
        _settings.value = _settings.value.copy(driveSyncPullCursor = cursor)
        properties.setProperty("drive_sync_pull_cursor", cursor.toString())
        saveSettings()
    }

    override suspend fun updateLightweightSyncPushCursors(cursors: Map<String, Long>) {
        _settings.value = _settings.value.copy(lightweightSyncPushCursors = cursors)
        // Properties holds only strings, so the cursor map is stored as a JSON text value.
        properties.setProperty("lightweight_sync_push_cursors", json.encodeToString<Map<String, Long>>(cursors))
        saveSettings()
    }

    override suspend fun updateLightweightSyncPullCursors(cursors: Map<String, Long>) {
        _settings.value = _settings.value.copy(lightweightSyncPullCursors = cursors)
        properties.setProperty("lightweight_sync_pull_cursors", json.encodeToString<Map<String, Long>>(cursors))
        saveSettings()
    }

    override suspend fun updateJumpLockAutoLockAfterMs(ms: Long) {
        _settings.value = _settings.value.copy(jumpLockAutoLockAfterMs = ms)
        properties.setProperty("jump_lock_auto_lock_after_ms", ms.toString())
        saveSettings()
    }

    override suspend fun updateSkinPlayerShowTimeRemaining(show: Boolean) {
        _settings.value = _settings.value.copy(skinPlayerShowTimeRemaining = show)
        properties.setProperty("skin_player_show_time_remaining", show.toString())
        saveSettings()
    }

    override suspend fun updatePreferInAppFileViewer(enabled: Boolean) {
        _settings.value = _settings.value.copy(preferInAppFileViewer = enabled)
        properties.setProperty("prefer_in_app_file_viewer", enabled.toString())
        saveSettings()
    }

    override suspend fun updateSkinPlayerChapterTimeMode(mode: Int) {
        _settings.value = _settings.value.copy(skinPlayerChapterTimeMode = mode)
        properties.setProperty("skin_player_chapter_time_mode", mode.toString())
        saveSettings()
    }

    override suspend fun updateFavoriteAutoAction(action: FavoriteAutoAction) {
        _settings.value = _settings.value.copy(favoriteAutoAction = action)
        // Stored by enum name, so renaming a FavoriteAutoAction constant changes the value
        // written.
        properties.setProperty("favorite_auto_action", action.name)
        saveSettings()
    }

    override suspend fun updateLastFavoriteCheckTimestamp(timestamp: Long) {
        _settings.value = _settings.value.copy(lastFavoriteCheckTimestamp = timestamp)
        properties.setProperty("last_favorite_check_timestamp", timestamp.toString())
        saveSettings()
    }

    override suspend fun updateGlobalHeadsetConfig(config: HeadsetGestureConfig) {
        _settings.value = _settings.value.copy(globalHeadsetConfig = config)
        saveSettings()
    }

    override suspend fun updateBluetoothDeviceSettings(settings: BluetoothDeviceSettings) {
        val current = _settings.value
        val updated = current.knownBluetoothDevices.toMutableList()
        // Replace the entry for the same device address, or append a new one
        val idx = updated.indexOfFirst { it.address == settings.address }
        // Replacing in place keeps the device's position in the list; a new address goes to the
        // end.
        if (idx >= 0) updated[idx] = settings else updated.add(settings)
        _settings.value = current.copy(knownBluetoothDevices = updated)
        saveSettings()
    }

    override suspend fun updateAutoEnrichMetadata(enabled: Boolean) {
        _settings.value = _settings.value.copy(autoEnrichMetadata = enabled)
        properties.setProperty("auto_enrich_metadata", enabled.toString())
        saveSettings()
    }

    override suspend fun resetToDefaults() {
        _settings.value = AppSettings(
            themePreference = ThemePreference.SYSTEM,
            showNotifications = true,
            autoResume = true,
            contentPath = defaultContentPath,
            skipIntervalSeconds = 30,
            keepScreenOn = false,
            playbackSpeed = 1.0f,
            lastDirectory = "",
            fileBrowseMode = FileBrowseMode.Flat,
        )
        // Clearing drops every stored key, so the next save cannot write old values back over the
        // reset state.
        properties.clear()
        saveSettings()
    }

    override suspend fun updateConnectedBackends(backends: List<BackendConfig>) {
        // Only backend updates take this lock, which keeps the state value and the stored JSON
        // from two concurrent calls in step.
        connectedBackendsMutex.withLock {
            _settings.value = _settings.value.copy(connectedBackends = backends)
            properties.setProperty("connected_backends", json.encodeToString<List<BackendConfig>>(backends))
            saveSettings()
        }
    }
}
