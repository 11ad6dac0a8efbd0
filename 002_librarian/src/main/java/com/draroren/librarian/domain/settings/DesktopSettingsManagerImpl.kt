package com.draroren.librarian.domain.settings

import com.draroren.librarian.domain.ui.PlayerUIConfiguration
import java.io.File
import java.util.Properties
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json

class DesktopSettingsManagerImpl : SettingsManager {

    /**
     * Lets decoding accept stored JSON that carries fields the target class lacks.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val properties = Properties()
    /**
     * Stored under the user's home directory, in the .librarian folder.
     */
    private val settingsFile = File(System.getProperty("user.home"), ".librarian/settings.properties")
    private val desktopDefaultPlayerUIConfiguration = PlayerUIConfiguration(
        miniPlayerPosition = "BOTTOM",
    )
    private val connectedBackendsMutex = Mutex()
    /**
     * Absolute path of Downloads/Librarian under the user's home directory.
     */
    private val defaultContentPath = File(System.getProperty("user.home"), "Downloads/Librarian").absolutePath

    private val _settings = MutableStateFlow(AppSettings(
        themePreference = ThemePreference.SYSTEM,
        notificationsEnabled = true,
        autoSync = true,
        contentPath = defaultContentPath,
        sleepTimerMinutes = 30,
        skipSilences = false,
        playbackSpeed = 1.0f,
        playerUIConfiguration = desktopDefaultPlayerUIConfiguration,
        lastSearchQuery = "",
        fileBrowseMode = FileBrowseMode.Flat
    ))

    // Persisted values replace the defaults before the flow is exposed.
    init {
        // Runs after properties, settingsFile and _settings are initialized above, so it can read
        // and overwrite them; moving init above them would touch uninitialized fields.
        loadSettings()
    }

    /**
     * Declared after init, so this is still null while loadSettings runs from init; code reached
     * from init must use _settings, not settingsFlow or settings.
     */
    private val settingsFlow = _settings.asStateFlow()

    override val settings: StateFlow<AppSettings>
        get() = settingsFlow

    override suspend fun updateThemePreference(theme: ThemePreference) {
        // Observers see the new value before saveSettings writes the file.
        _settings.value = _settings.value.copy(themePreference = theme)
        properties.setProperty("theme_preference", theme.name)
        saveSettings()
    }

    override suspend fun updateNotificationsEnabled(enabled: Boolean) {
        _settings.value = _settings.value.copy(notificationsEnabled = enabled)
        properties.setProperty("notifications_enabled", enabled.toString())
        saveSettings()
    }

    override suspend fun updateAutoSync(enabled: Boolean) {
        _settings.value = _settings.value.copy(autoSync = enabled)
        properties.setProperty("auto_sync", enabled.toString())
        saveSettings()
    }

    override suspend fun updateContentPath(path: String) {
        _settings.value = _settings.value.copy(contentPath = path).withDefaultLocalFolderSyncPath()
        properties.setProperty("content_path", path)
        // Reads the state set two lines up, so the persisted sync path is the value derived from
        // the new content path; it must stay after that assignment.
        properties.setProperty("local_folder_sync_path", _settings.value.localFolderSyncPath)
        saveSettings()
    }

    override suspend fun updateWifiOnlyDownloads(enabled: Boolean) {
        _settings.value = _settings.value.copy(wifiOnlyDownloads = enabled)
        properties.setProperty("wifi_only_downloads", enabled.toString())
        saveSettings()
    }

    override suspend fun updateSleepTimerMinutes(minutes: Int) {
        _settings.value = _settings.value.copy(sleepTimerMinutes = minutes)
        properties.setProperty("sleep_timer_minutes", minutes.toString())
        saveSettings()
    }

    override suspend fun updateSkipSilences(enabled: Boolean) {
        _settings.value = _settings.value.copy(skipSilences = enabled)
        properties.setProperty("skip_silences", enabled.toString())
        saveSettings()
    }

    override suspend fun updatePlaybackSpeed(speed: Float) {
        _settings.value = _settings.value.copy(playbackSpeed = speed)
        // Float.toString gives text such as "1.25" for a 1.25x speed.
        properties.setProperty("playback_speed", speed.toString())
        saveSettings()
    }

    override suspend fun updateLastSearchQuery(query: String) {
        _settings.value = _settings.value.copy(lastSearchQuery = query)
        // An empty query is stored as an empty string rather than removing the key.
        properties.setProperty("last_search_query", query)
        saveSettings()
    }

    override suspend fun updateLibraryGridView(isGridView: Boolean) {
        _settings.value = _settings.value.copy(libraryGridView = isGridView)
        properties.setProperty("is_library_grid_view", isGridView.toString())
        saveSettings()
    }

    override suspend fun updateAlphaBackendsEnabled(enabled: Boolean) {
        _settings.value = _settings.value.copy(alphaBackendsEnabled = enabled)
        properties.setProperty("enable_alpha_backends", enabled.toString())
        saveSettings()
    }

    override suspend fun updateLargeFastScrollLetters(enabled: Boolean) {
        _settings.value = _settings.value.copy(largeFastScrollLetters = enabled)
        properties.setProperty("large_fast_scroll_letters", enabled.toString())
        saveSettings()
    }

    override suspend fun updateFontSizePreference(preference: FontSizePreference) {
        _settings.value = _settings.value.copy(fontSizePreference = preference)
        properties.setProperty("font_size_preference", preference.name)
        saveSettings()
    }

    override suspend fun updateAppFontOverride(fontFamily: String?) {
        _settings.value = _settings.value.copy(appFontOverride = fontFamily)
        // Properties rejects null values, so a cleared override removes the key instead of storing
        // null.
        if (fontFamily == null) {
            properties.remove("app_font_override")
        } else {
            properties.setProperty("app_font_override", fontFamily)
        }
        saveSettings()
    }

    override suspend fun updateVoiceInputTrigger(trigger: VoiceInputTrigger) {
        _settings.value = _settings.value.copy(voiceInputTrigger = trigger)
        properties.setProperty("voice_input_trigger", trigger.name)
        saveSettings()
    }

    override suspend fun updateTitleFontOverride(fontFamily: String?) {
        _settings.value = _settings.value.copy(titleFontOverride = fontFamily)
        if (fontFamily == null) {
            properties.remove("title_font_override")
        } else {
            properties.setProperty("title_font_override", fontFamily)
        }
        saveSettings()
    }
}
