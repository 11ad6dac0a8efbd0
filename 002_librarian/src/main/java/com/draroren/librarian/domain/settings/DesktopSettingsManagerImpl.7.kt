package com.draroren.librarian.domain.settings

import com.draroren.librarian.domain.backend.BackendConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.Properties

/**
 * Each change goes to the settings flow first, then to the matching properties key. Lists and maps
 * are stored as JSON text.
 */
class DesktopSettingsManagerImpl : SettingsManager {
    private val json = Json { configureJson(this) }
    private val properties = Properties()

    // Guards read-modify-write of the connected backends list
    private val connectedBackendsMutex = Mutex()

    private val _settings: MutableStateFlow<AppSettings>

    override suspend fun updateGalleryToken(token: String) {
        _settings.value = _settings.value.copy(galleryToken = token)
        properties.setProperty("gallery_token", token)
        saveSettings()
    }

    override suspend fun updateGallerySubmissions(submissions: List<GallerySubmissionRecord>) {
        _settings.value = _settings.value.copy(gallerySubmissions = submissions)
        properties.setProperty(
            "gallery_submissions",
            Json.encodeToString(submissions),
        )
        saveSettings()
    }

    override suspend fun addBackend(config: BackendConfig) {
        // Holding the lock across read, copy and write keeps concurrent add, remove and update
        // calls from building on the same old list and losing each other's change.
        connectedBackendsMutex.withLock {
            // Appends without checking ids, so the same id can appear more than once.
            val updated = _settings.value.connectedBackends + config
            _settings.value = _settings.value.copy(connectedBackends = updated)
            properties.setProperty(
                "connected_backends",
                json.encodeToString(updated),
            )
            saveSettings()
        }
    }

    override suspend fun removeBackend(id: String) {
        connectedBackendsMutex.withLock {
            // An unknown id leaves the list as it was.
            val updated = _settings.value.connectedBackends.filter { it.id != id }
            _settings.value = _settings.value.copy(connectedBackends = updated)
            properties.setProperty(
                "connected_backends",
                json.encodeToString(updated),
            )
            saveSettings()
        }
    }

    override suspend fun updateBackend(config: BackendConfig) {
        connectedBackendsMutex.withLock {
            // Replaces every entry whose id matches. With no match the list is unchanged but is
            // still written back.
            val updated = _settings.value.connectedBackends.map { if (it.id == config.id) config else it }
            _settings.value = _settings.value.copy(connectedBackends = updated)
            properties.setProperty(
                "connected_backends",
                json.encodeToString(updated),
            )
            saveSettings()
        }
    }

    override suspend fun updateLastEventSyncTimestamps(timestamps: Map<String, Long>) {
        _settings.value = _settings.value.copy(lastEventSyncTimestamps = timestamps)
        properties.setProperty(
            "last_event_sync_timestamps",
            json.encodeToString(timestamps),
        )
        saveSettings()
    }

    override suspend fun updateSleepTimerBubblePosition(x: Float?, y: Float?, isLandscape: Boolean) {
        // Landscape and portrait positions are kept apart, and one call touches only one
        // orientation.
        if (isLandscape) {
            _settings.value = _settings.value.copy(sleepTimerBubbleLandscapeX = x, sleepTimerBubbleLandscapeY = y)
            // A null coordinate removes the key instead of storing a string for it.
            if (x != null) {
                properties.setProperty("sleep_timer_landscape_bubble_x", x.toString())
            } else {
                properties.remove("sleep_timer_landscape_bubble_x")
            }
            if (y != null) {
                properties.setProperty("sleep_timer_landscape_bubble_y", y.toString())
            } else {
                properties.remove("sleep_timer_landscape_bubble_y")
            }
        } else {
            _settings.value = _settings.value.copy(sleepTimerBubblePortraitX = x, sleepTimerBubblePortraitY = y)
            if (x != null) {
                properties.setProperty("sleep_timer_portrait_bubble_x", x.toString())
            } else {
                properties.remove("sleep_timer_portrait_bubble_x")
            }
            if (y != null) {
                properties.setProperty("sleep_timer_portrait_bubble_y", y.toString())
            } else {
                properties.remove("sleep_timer_portrait_bubble_y")
            }
        }
        saveSettings()
    }
}
