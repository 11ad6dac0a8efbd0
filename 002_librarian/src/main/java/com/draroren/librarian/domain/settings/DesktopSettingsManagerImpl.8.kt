package com.draroren.librarian.domain.settings

import com.draroren.librarian.domain.backend.BackendConfig
import com.draroren.librarian.domain.ui.PlayerUIConfiguration
import io.github.aakira.napier.Napier
import java.io.File
import java.io.FileInputStream
import java.util.Properties
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class DesktopSettingsManagerImpl : SettingsManager {

    private val properties = Properties()
    /**
     * The path resolves to ~/.librarian/settings.properties. Its parent directory may not exist
     * yet, which the exists() check tolerates.
     */
    private val settingsFile = File(System.getProperty("user.home"), ".librarian/settings.properties")
    /**
     * This path is stored as an absolute string and used whenever content_path is absent, for
     * example ~/Downloads/Librarian.
     */
    private val defaultContentPath = File(System.getProperty("user.home"), "Downloads/Librarian").absolutePath
    private val json = Json {
        // Stored JSON values with fields this build does not know still decode. Malformed JSON
        // falls back to each field's default through runCatching.
        ignoreUnknownKeys = true
    }
    /**
     * This must be set before loadSettings runs, because the load reads _settings.value both for
     * fallbacks and for the migration check.
     */
    private val _settings: MutableStateFlow<AppSettings>

    /**
     * Booleans use toBooleanStrictOrNull, so only exact "true" or "false" count. A value like
     * "True" for skip_silences falls back to false. Numbers that do not parse also use defaults,
     * so sleep_timer_minutes=abc gives 30. The colorPalette field is never read from the file. It
     * becomes SKIN_DEFAULTS whenever player2_skin_id is present, and otherwise keeps its current
     * value.
     */
    private fun loadSettings() {
        try {
            // With no file, nothing is parsed and the current settings are kept as they are.
            if (settingsFile.exists()) {
                // Properties.load adds entries to this shared instance without clearing it, so
                // keys from an earlier load stay unless the file overrides them.
                FileInputStream(settingsFile).use { properties.load(it) }
                
                // Every fallback that reads _settings.value sees the settings from before this
                // load, because the whole object is built before it is assigned. For example,
                // librarySort and hasSeenFtue keep their in-memory values when their keys are
                // missing, while most other fields reset to fixed defaults. If anything throws
                // while building, _settings is left unchanged.
                _settings.value = AppSettings(
                    themePreference = properties.getProperty("theme_preference")
                        ?.let {
                            try {
                                // valueOf is case-sensitive and throws on an unknown name, so
                                // "dark" or a removed constant falls back to SYSTEM.
                                ThemePreference.valueOf(it)
                            } catch (e: Exception) {
                                ThemePreference.SYSTEM
                            }
                        }
                        ?: ThemePreference.SYSTEM,
                    colorPalette = if (properties.getProperty("player2_skin_id") != null) ColorPalette.SKIN_DEFAULTS else _settings.value.colorPalette,
                    areNotificationsEnabled = properties.getProperty("notifications_enabled")?.toBooleanStrictOrNull() ?: true,
                    autoUpdateLibrary = properties.getProperty("auto_sync")?.toBooleanStrictOrNull() ?: true,
                    contentPath = properties.getProperty("content_path") ?: defaultContentPath,
                    onlyDownloadOverWifi = properties.getProperty("wifi_only_downloads")?.toBooleanStrictOrNull() ?: true,
                    sleepTimerDefaultMinutes = properties.getProperty("sleep_timer_minutes")?.toIntOrNull() ?: 30,
                    skipSilences = properties.getProperty("skip_silences")?.toBooleanStrictOrNull() ?: false,
                    playbackSpeed = properties.getProperty("playback_speed")?.toFloatOrNull() ?: 1.0f,
                    playerUIConfiguration = properties.getProperty("player_ui_configuration")
                        ?.let { runCatching { json.decodeFromString<PlayerUIConfiguration>(it) }.getOrNull() }
                        ?: desktopDefaultPlayerUIConfiguration,
                    lastSearchQuery = properties.getProperty("last_search_query") ?: "",
                    isLibraryGridView = properties.getProperty("is_library_grid_view")?.toBooleanStrictOrNull() ?: false,
                    player2SkinId = properties.getProperty("player2_skin_id"),
                    skinVotes = properties.getProperty("skin_votes")
                        ?.let { raw ->
                            runCatching { json.decodeFromString<List<SkinVote>>(raw) }.getOrNull()
                        }
                        ?: emptyList(),
                    themeVotes = properties.getProperty("theme_votes")
                        ?.let { raw ->
                            runCatching { json.decodeFromString<List<ThemeVote>>(raw) }.getOrNull()
                        }
                        ?: emptyList(),
                    lastChaosSkinByBook = properties.getProperty("last_chaos_skin_by_book")
                        ?.let { raw ->
                            runCatching { json.decodeFromString<Map<String, String>>(raw) }.getOrNull()
                        }
                        ?: emptyMap(),
                    lastChaosThemeByBook = properties.getProperty("last_chaos_theme_by_book")
                        ?.let { raw ->
                            runCatching { json.decodeFromString<Map<String, String>>(raw) }.getOrNull()
                        }
                        ?: emptyMap(),
                    fileBrowseMode = try {
                        // The try covers the whole lookup, so an unknown stored name yields Flat
                        // instead of failing the entire load.
                        properties.getProperty("file_browse_mode")?.let { FileBrowseMode.valueOf(it) } ?: FileBrowseMode.Flat
                    } catch(e: Exception) {
                        FileBrowseMode.Flat
                    },
                    lastLibraryFilter = properties.getProperty("last_library_filter") ?: "All",
                    librarySort = properties.getProperty("library_sort") ?: _settings.value.librarySort,
                    librarySortDirection = properties.getProperty("library_sort_direction") ?: _settings.value.librarySortDirection,
                    librarySearchQuery = properties.getProperty("library_search_query") ?: _settings.value.librarySearchQuery,
                    hasSeenFtue = properties.getProperty("has_seen_ftue")?.toBooleanStrictOrNull() ?: _settings.value.hasSeenFtue,
                    lastEventSyncTimestamps = properties.getProperty("last_event_sync_timestamps")
                        ?.let { raw ->
                            runCatching { json.decodeFromString<Map<String, Long>>(raw) }.getOrNull()
                        }
                        ?: emptyMap(),
                    statisticsCollapsedSections = properties.getProperty("statistics_collapsed_sections")
                        ?.let { raw ->
                            runCatching { json.decodeFromString<Set<String>>(raw) }.getOrNull()
                        }
                        ?: emptySet(),
                    dateFormatPreference = properties.getProperty("date_format_preference")
                        ?.let { runCatching { DateFormatPreference.valueOf(it) }.getOrNull() }
                        ?: DateFormatPreference.AUTO,
                    timeFormatPreference = properties.getProperty("time_format_preference")
                        ?.let { runCatching { TimeFormatPreference.valueOf(it) }.getOrNull() }
                        ?: TimeFormatPreference.AUTO,
                    weekStartPreference = properties.getProperty("week_start_preference")
                        ?.let { runCatching { WeekStartPreference.valueOf(it) }.getOrNull() }
                        ?: WeekStartPreference.SUNDAY,
                    lightweightSyncPushCursors = properties.getProperty("lightweight_sync_push_cursors")
                        ?.let { raw ->
                            runCatching { json.decodeFromString<Map<String, Long>>(raw) }.getOrNull()
                        }
                        ?: emptyMap(),
                    lightweightSyncPullCursors = properties.getProperty("lightweight_sync_pull_cursors")
                        ?.let { raw ->
                            runCatching { json.decodeFromString<Map<String, Long>>(raw) }.getOrNull()
                        }
                        ?: emptyMap(),
                    largeFastScrollLetters = properties.getProperty("large_fast_scroll_letters")?.toBooleanStrictOrNull() ?: false,
                    fontSizePreference = properties.getProperty("font_size_preference")
                        ?.let { runCatching { FontSizePreference.valueOf(it) }.getOrNull() }
                        ?: FontSizePreference.DEFAULT,
                    appFontOverride = properties.getProperty("app_font_override"),
                    titleFontOverride = properties.getProperty("title_font_override"),
                    playerBackgroundOverride = properties.getProperty("player_background_override")
                        ?.let { raw -> runCatching { json.decodeFromString<PlayerBackgroundOverride>(raw) }.getOrNull() },
                    sleepTimerBubbleX = properties.getProperty("sleep_timer_bubble_x")?.toFloatOrNull(),
                    sleepTimerBubbleY = properties.getProperty("sleep_timer_bubble_y")?.toFloatOrNull(),
                    sleepTimerBubblePortraitX = properties.getProperty("sleep_timer_portrait_bubble_x")?.toFloatOrNull(),
                    sleepTimerBubblePortraitY = properties.getProperty("sleep_timer_portrait_bubble_y")?.toFloatOrNull(),
                    sleepTimerBubbleLandscapeX = properties.getProperty("sleep_timer_landscape_bubble_x")?.toFloatOrNull(),
                    sleepTimerBubbleLandscapeY = properties.getProperty("sleep_timer_landscape_bubble_y")?.toFloatOrNull(),
                    localFolderSyncPath = properties.getProperty("local_folder_sync_path") ?: "",
                    localFolderSyncPushCursor = properties.getProperty("local_folder_sync_push_cursor")?.toLongOrNull() ?: 0L,
                    localFolderSyncPullCursor = properties.getProperty("local_folder_sync_pull_cursor")?.toLongOrNull() ?: 0L,
                    connectedBackends = properties.getProperty("connected_backends")
                        ?.let { raw -> runCatching { json.decodeFromString<List<BackendConfig>>(raw) }.getOrNull() }
                        ?: emptyList(),
                    galleryToken = properties.getProperty("gallery_token") ?: "",
                    gallerySubmissions = properties.getProperty("gallery_submissions")
                        ?.let { raw -> runCatching { Json.decodeFromString<List<GallerySubmissionRecord>>(raw) }.getOrNull() }
                        ?: emptyList(),
                    apiUrl = properties.getProperty("api_url") ?: "",
                    isRandomSeriesProgressionOnly = properties.getProperty("random_series_progression_only")?.toBooleanStrictOrNull() ?: true,
                    keepMediaControlsAlive = properties.getProperty("keep_media_controls_alive")?.toBooleanStrictOrNull() ?: _settings.value.keepMediaControlsAlive,
                    handOffPausedMediaControls = properties.getProperty("hand_off_paused_media_controls")?.toBooleanStrictOrNull() ?: _settings.value.handOffPausedMediaControls,
                    enableAlphaBackends = properties.getProperty("enable_alpha_backends")?.toBooleanStrictOrNull() ?: false,
                    liteServerBannerDismissed = properties.getProperty("lite_server_banner_dismissed")?.toBooleanStrictOrNull() ?: false,
                    liteServerBannerSeenCompanionIds = properties.getProperty("lite_server_banner_seen_companion_ids")
                        ?.let { raw -> runCatching { json.decodeFromString<Set<String>>(raw) }.getOrNull() }
                        ?: emptySet(),
                    preferInAppFileViewer = properties.getProperty("prefer_in_app_file_viewer")?.toBooleanStrictOrNull() ?: true,
                    badgeNotificationTimestamps = properties.getProperty("badge_notification_timestamps")
                        ?.let { raw -> runCatching { json.decodeFromString<List<Long>>(raw) }.getOrNull() }
                        ?: emptyList(),
                    voiceInputTrigger = properties.getProperty("voice_input_trigger")
                        ?.let { runCatching { VoiceInputTrigger.valueOf(it) }.getOrNull() }
                        ?: VoiceInputTrigger.LONG_PRESS,
                ).withDefaultLocalFolderSyncPath()
            }
        } catch (e: Exception) {
            // Read and parse failures are logged, not rethrown, so a bad file never blocks
            // startup. The previous settings stay in place and the migration below still runs.
            Napier.e("Failed to load desktop settings", e, tag = "DesktopSettings")
        }
        // Persist the default local folder sync path when it had to be filled in.
        val migratedSettings = _settings.value.withDefaultLocalFolderSyncPath()
        // This step also runs when the file is missing or loading failed. A first run with no file
        // can therefore still write the filled-in path. The comparison means an ordinary load with
        // a path already set never triggers a save.
        if (migratedSettings.localFolderSyncPath != _settings.value.localFolderSyncPath) {
            _settings.value = migratedSettings
            // The new path is put into properties as well, so the stored key matches the in-memory
            // value when saveSettings runs.
            properties.setProperty("local_folder_sync_path", migratedSettings.localFolderSyncPath)
            saveSettings()
        }
    }
}
