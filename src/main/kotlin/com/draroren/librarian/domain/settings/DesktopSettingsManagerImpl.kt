/*
 * Keeps the desktop app's settings in one java.util.Properties file under the user's home
 * directory and exposes them as a StateFlow of AppSettings. On construction the flow is filled
 * with desktop defaults. The init block's loadSettings then reads the file, parses each key with
 * its own fallback, and may write back a filled-in local folder sync path. Most update methods
 * follow the same order: copy the current AppSettings with the new field into the flow, put a
 * string form of the value into the shared properties table, then call saveSettings, which
 * rewrites the whole file. Enums are stored by name, numbers and booleans by toString, and
 * structured values as JSON; some values stay in memory only, and the cache methods store raw JSON
 * strings that never enter the flow.
 */
package com.draroren.librarian.domain.settings

import com.draroren.librarian.domain.audio.EqualizerSettings
import com.draroren.librarian.domain.backend.BackendConfig
import com.draroren.librarian.domain.model.PendingContribution
import com.draroren.librarian.domain.ui.PlayerUIConfiguration
import io.github.aakira.napier.Napier
import java.io.File
import java.io.FileInputStream
import java.util.Properties
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Each persisted field lives twice: in _settings for collectors, and as a string under its key in
 * properties for the file. Every persisting setter updates both. Adding a setting therefore means
 * writing a key in its setter and reading that same key, with a fallback, in loadSettings.
 */
class DesktopSettingsManagerImpl : SettingsManager {

    /**
     * Shared by the JSON-valued settings for both writing and reading. ignoreUnknownKeys lets
     * stored JSON that has fields the current classes lack still decode. encodeDefaults writes
     * default-valued fields too. prettyPrint output spans several lines, which Properties.store
     * escapes so each entry stays one logical line in the file.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = true
        encodeDefaults = true
    }
    /**
     * Holds the string form of every persisted value plus the cached JSON strings. saveSettings
     * writes this whole table, so anything put here reaches disk on the next save by any setter,
     * and anything removed from it is dropped from the file at that save.
     */
    private val properties = Properties()
    /**
     * Resolved from the user.home system property when the object is built. saveSettings creates
     * the hidden parent folder if needed, and loadSettings skips parsing when this file does not
     * exist.
     */
    private val settingsFile = File(System.getProperty("user.home"), ".librarian/settings.properties")
    /**
     * Desktop layout default for the player. It is used by the initial state, by resetToDefaults,
     * and as the fallback when player_ui_configuration is missing or fails to decode.
     */
    private val desktopDefaultPlayerUIConfiguration = PlayerUIConfiguration(
        landscapeNavPosition = "BOTTOM",
    )
    /**
     * Only updateConnectedBackends, addBackend, removeBackend and updateBackend take this lock.
     * One of them therefore cannot read the backend list while another sits between reading and
     * writing it. Other setters run without it.
     */
    private val connectedBackendsMutex = Mutex()
    /**
     * Absolute path of a Downloads subfolder under the home directory. It is used as
     * localLibraryPath in the initial state, after resetToDefaults, and when content_path is
     * absent from the file.
     */
    private val defaultContentPath = File(System.getProperty("user.home"), "Downloads/Librarian").absolutePath

    /**
     * State seen before loadSettings runs. When no settings file exists, these values plus
     * AppSettings' own defaults for the unnamed fields are what collectors get. Several
     * loadSettings fallbacks read _settings.value, so they resolve to the values in this object.
     */
    private val _settings = MutableStateFlow(AppSettings(
        themePreference = ThemePreference.SYSTEM,
        enableNotifications = true,
        autoSync = true,
        localLibraryPath = defaultContentPath,
        sleepTimerMinutes = 30,
        skipSilences = false,
        playbackSpeed = 1.0f,
        playerUIConfiguration = desktopDefaultPlayerUIConfiguration,
        lastSearchQuery = "",
        fileBrowseMode = FileBrowseMode.Flat
    ))

    // Persisted values replace the defaults before the flow is exposed.
    init {
        // Property initializers and init blocks run top to bottom. json, properties, settingsFile,
        // the two defaults and _settings must stay declared above this block, because loadSettings
        // reads all of them.
        loadSettings()
    }

    /**
     * Read-only view over _settings: callers can collect it, but only the methods in this class
     * assign new values.
     */
    private val settingsFlow = _settings.asStateFlow()

    override val settings: StateFlow<AppSettings>
        get() = settingsFlow

    /**
     * Flow first, then properties, then disk. If the write fails, saveSettings only logs, so the
     * new theme stays in the flow for this session but is not on disk. The enum name stored here
     * is what ThemePreference.valueOf parses back on load.
     */
    override suspend fun updateThemePreference(theme: ThemePreference) {
        _settings.value = _settings.value.copy(themePreference = theme)
        properties.setProperty("theme_preference", theme.name)
        saveSettings()
    }

    /**
     * toString gives exactly "true" or "false", the only spellings toBooleanStrictOrNull accepts
     * when loadSettings reads them back.
     */
    override suspend fun updateNotificationsEnabled(enabled: Boolean) {
        _settings.value = _settings.value.copy(enableNotifications = enabled)
        properties.setProperty("notifications_enabled", enabled.toString())
        saveSettings()
    }

    override suspend fun updateAutoSync(enabled: Boolean) {
        _settings.value = _settings.value.copy(autoSync = enabled)
        properties.setProperty("auto_sync", enabled.toString())
        saveSettings()
    }

    /**
     * The path is first copied into the settings, then withDefaultLocalFolderSyncPath runs on the
     * result. The sync path written to properties is read from _settings.value after that
     * assignment, so it reflects whatever that call produced for the new library path.
     */
    override suspend fun updateContentPath(path: String) {
        _settings.value = _settings.value.copy(localLibraryPath = path).withDefaultLocalFolderSyncPath()
        properties.setProperty("content_path", path)
        properties.setProperty("local_folder_sync_path", _settings.value.localFolderSyncPath)
        saveSettings()
    }

    override suspend fun updateWifiOnlyDownloads(enabled: Boolean) {
        _settings.value = _settings.value.copy(wifiOnlyDownloads = enabled)
        properties.setProperty("wifi_only_downloads", enabled.toString())
        saveSettings()
    }

    /**
     * Stored as decimal text, e.g. 45 becomes "45". On load, toIntOrNull turns text that does not
     * parse back into the default of 30.
     */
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

    /**
     * Float.toString gives text such as "1.5", which toFloatOrNull reads back. A missing or
     * unparsable value loads as 1.0.
     */
    override suspend fun updatePlaybackSpeed(speed: Float) {
        _settings.value = _settings.value.copy(playbackSpeed = speed)
        properties.setProperty("playback_speed", speed.toString())
        saveSettings()
    }

    /**
     * An empty query is stored as a key with an empty value, and getProperty returns "" rather
     * than null for it, so it loads back unchanged.
     */
    override suspend fun updateLastSearchQuery(query: String) {
        _settings.value = _settings.value.copy(lastSearchQuery = query)
        properties.setProperty("last_search_query", query)
        saveSettings()
    }

    override suspend fun updateLibraryGridView(isGridView: Boolean) {
        _settings.value = _settings.value.copy(isLibraryGridView = isGridView)
        properties.setProperty("is_library_grid_view", isGridView.toString())
        saveSettings()
    }

    override suspend fun updateAlphaBackendsEnabled(enabled: Boolean) {
        _settings.value = _settings.value.copy(enableAlphaBackends = enabled)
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

    /**
     * A null override removes the key instead of storing text, so getProperty returns null on load
     * and the override comes back as null. Storing an empty string would load back as "".
     */
    override suspend fun updateAppFontOverride(fontFamily: String?) {
        _settings.value = _settings.value.copy(appFontOverride = fontFamily)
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

    /**
     * Same null-removes-key handling as the app font override, under its own key.
     */
    override suspend fun updateTitleFontOverride(fontFamily: String?) {
        _settings.value = _settings.value.copy(titleFontOverride = fontFamily)
        if (fontFamily == null) {
            properties.remove("title_font_override")
        } else {
            properties.setProperty("title_font_override", fontFamily)
        }
        saveSettings()
    }


    /**
     * Stored as JSON. On load, a value that fails to decode becomes null, the same as a missing
     * key.
     */
    override suspend fun updatePlayerBackgroundOverride(override: PlayerBackgroundOverride?) {
        _settings.value = _settings.value.copy(playerBackgroundOverride = override)
        if (override == null) {
            properties.remove("player_background_override")
        } else {
            properties.setProperty("player_background_override", json.encodeToString<PlayerBackgroundOverride>(override))
        }
        saveSettings()
    }

    /**
     * The enum name is stored; on load an unknown name falls back to FileBrowseMode.Flat through
     * the try/catch there.
     */
    override suspend fun updateFileBrowseMode(mode: FileBrowseMode) {
        _settings.value = _settings.value.copy(fileBrowseMode = mode)
        properties.setProperty("file_browse_mode", mode.name)
        saveSettings()
    }

    /**
     * On load a missing filter becomes "All". Sort, direction and search query instead fall back
     * to the values in the starting state.
     */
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
        val updatedPositions = currentSettings.scrollPositions.toMutableMap()
        updatedPositions[screenKey] = ScrollPosition(index, offset)
        _settings.value = currentSettings.copy(scrollPositions = updatedPositions)
    }

    override suspend fun updateViewModePreference(screenKey: String, isGridView: Boolean) {
        val currentSettings = _settings.value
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

    /**
     * Kept under a separate key from playback_speed, so the default and the current speed load
     * independently, each falling back to 1.0.
     */
    override suspend fun updateDefaultPlaybackSpeed(speed: Float) {
        _settings.value = _settings.value.copy(defaultPlaybackSpeed = speed)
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

    /**
     * Both this method and updatePlayer2SkinId write color_palette. Whichever runs last sets the
     * value that loads on the next start.
     */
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

    /**
     * The whole customization object is stored as one JSON string. A missing or undecodable value
     * loads as PlayerCustomization().
     */
    override suspend fun updatePlayerCustomization(customization: PlayerCustomization) {
        _settings.value = _settings.value.copy(playerCustomization = customization)
        properties.setProperty("player_customization", json.encodeToString<PlayerCustomization>(customization))
        saveSettings()
    }

    /**
     * A missing or undecodable configuration loads as desktopDefaultPlayerUIConfiguration rather
     * than the class's own defaults.
     */
    override suspend fun updatePlayerUIConfiguration(configuration: PlayerUIConfiguration) {
        _settings.value = _settings.value.copy(playerUIConfiguration = configuration)
        properties.setProperty("player_ui_configuration", json.encodeToString<PlayerUIConfiguration>(configuration))
        saveSettings()
    }

    override suspend fun updateWidgetSettings(widgetSettings: WidgetSettings) {
        _settings.value = _settings.value.copy(widgetSettings = widgetSettings)
        properties.setProperty("widget_settings", json.encodeToString<WidgetSettings>(widgetSettings))
        saveSettings()
    }


    override suspend fun updateDriveModeActive(isDriveModeActive: Boolean) {
        _settings.value = _settings.value.copy(isDriveModeActive = isDriveModeActive)
        properties.setProperty("drive_mode_active", isDriveModeActive.toString())
        saveSettings()
    }

    override suspend fun updateDriveModeBrightTheme(isBrightTheme: Boolean) {
        _settings.value = _settings.value.copy(driveModeIsBrightTheme = isBrightTheme)
        properties.setProperty("drive_mode_bright_theme", isBrightTheme.toString())
        saveSettings()
    }

    override suspend fun updateRewindOnResume(enabled: Boolean) {
        _settings.value = _settings.value.copy(rewindOnResume = enabled)
        properties.setProperty("rewind_on_resume", enabled.toString())
        saveSettings()
    }

    /**
     * On load, a missing or undecodable rule list falls back to defaultRewindRules, not to an
     * empty list.
     */
    override suspend fun updateRewindRules(rules: List<RewindRule>) {
        _settings.value = _settings.value.copy(rewindRules = rules)
        properties.setProperty("rewind_rules", json.encodeToString<List<RewindRule>>(rules))
        saveSettings()
    }

    override suspend fun updateRewindToSilence(enabled: Boolean) {
        _settings.value = _settings.value.copy(rewindToSilence = enabled)
        properties.setProperty("rewind_to_silence", enabled.toString())
        saveSettings()
    }

    /**
     * The literal written to color_palette must equal the enum name of ColorPalette.SKIN_DEFAULTS
     * so loadSettings can parse it back. The palette is set even when skinId is null and the skin
     * key is removed.
     */
    override suspend fun updatePlayer2SkinId(skinId: String?) {
        // Choosing a player skin also switches the palette to the skin defaults.
        _settings.value = _settings.value.copy(
            colorPalette = ColorPalette.SKIN_DEFAULTS,
            player2SkinId = skinId
        )
        if (skinId != null) {
            properties.setProperty("player2_skin_id", skinId)
        } else {
            properties.remove("player2_skin_id")
        }
        properties.setProperty("color_palette", "SKIN_DEFAULTS")
        saveSettings()
    }

    override suspend fun updateSkinChaosMode(mode: ChaosMode) {
        _settings.value = _settings.value.copy(skinChaosMode = mode)
        properties.setProperty("skin_chaos_mode", mode.name)
        saveSettings()
    }

    override suspend fun updateThemeChaosMode(mode: ChaosMode) {
        _settings.value = _settings.value.copy(themeChaosMode = mode)
        properties.setProperty("theme_chaos_mode", mode.name)
        saveSettings()
    }

    /**
     * Each skin has at most one entry, found by skinId, and its weight moves by one per vote.
     * Example: no entry plus an upvote adds weight 1; a later downvote brings it to 0 and the
     * entry stays in the list with weight 0.
     */
    override suspend fun voteSkin(skinId: String, isUpvote: Boolean) {
        val currentSettings = _settings.value
        val existingVotes = currentSettings.skinVotes.toMutableList()
        val existingIndex = existingVotes.indexOfFirst { it.skinId == skinId }
        if (existingIndex >= 0) {
            val current = existingVotes[existingIndex]
            existingVotes[existingIndex] = current.copy(weight = current.weight + (if (isUpvote) 1 else -1))
        } else {
            existingVotes.add(SkinVote(skinId, if (isUpvote) 1 else -1))
        }
        _settings.value = currentSettings.copy(skinVotes = existingVotes)
        properties.setProperty(
            "skin_votes",
            json.encodeToString(ListSerializer(SkinVote.serializer()), existingVotes)
        )
        saveSettings()
    }

    /**
     * Works like voteSkin, keyed by themeId and stored under theme_votes. An undecodable stored
     * list loads as empty.
     */
    override suspend fun voteTheme(themeId: String, isUpvote: Boolean) {
        val currentSettings = _settings.value
        val existingVotes = currentSettings.themeVotes.toMutableList()
        val existingIndex = existingVotes.indexOfFirst { it.themeId == themeId }
        if (existingIndex >= 0) {
            val current = existingVotes[existingIndex]
            existingVotes[existingIndex] = current.copy(weight = current.weight + (if (isUpvote) 1 else -1))
        } else {
            existingVotes.add(ThemeVote(themeId, if (isUpvote) 1 else -1))
        }
        _settings.value = currentSettings.copy(themeVotes = existingVotes)
        properties.setProperty(
            "theme_votes",
            json.encodeToString(ListSerializer(ThemeVote.serializer()), existingVotes)
        )
        saveSettings()
    }

    /**
     * Each book keeps one last skin, so a second call for the same bookId overwrites the first.
     * The whole map is stored as a JSON object with string keys and values.
     */
    override suspend fun updateLastChaosSkinForBook(bookId: String, skinId: String) {
        val currentSettings = _settings.value
        val updatedMap = currentSettings.lastChaosSkinByBook.toMutableMap()
        updatedMap[bookId] = skinId
        _settings.value = currentSettings.copy(lastChaosSkinByBook = updatedMap)
        properties.setProperty(
            "last_chaos_skin_by_book",
            json.encodeToString(MapSerializer(String.serializer(), String.serializer()), updatedMap)
        )
        saveSettings()
    }

    /**
     * Same per-book overwrite as the skin map, kept under its own key.
     */
    override suspend fun updateLastChaosThemeForBook(bookId: String, themeId: String) {
        val currentSettings = _settings.value
        val updatedMap = currentSettings.lastChaosThemeByBook.toMutableMap()
        updatedMap[bookId] = themeId
        _settings.value = currentSettings.copy(lastChaosThemeByBook = updatedMap)
        properties.setProperty(
            "last_chaos_theme_by_book",
            json.encodeToString(MapSerializer(String.serializer(), String.serializer()), updatedMap)
        )
        saveSettings()
    }

    override suspend fun updateSkinFilterSettings(settings: SkinFilterSettings) {
        _settings.value = _settings.value.copy(skinFilterSettings = settings)
        properties.setProperty("skin_filter_settings", json.encodeToString<SkinFilterSettings>(settings))
        saveSettings()
    }

    /**
     * The list is stored whole, in the given order. A missing or undecodable value loads as an
     * empty list.
     */
    override suspend fun updateUserSkinRules(rules: List<UserSkinRule>) {
        _settings.value = _settings.value.copy(userSkinRules = rules)
        properties.setProperty("user_skin_rules", json.encodeToString<List<UserSkinRule>>(rules))
        saveSettings()
    }


    /**
     * Replaces the stored overrides entirely; an empty list is written as an empty JSON array,
     * which loads back as empty.
     */
    override suspend fun updatePackagedSkinRuleOverrides(overrides: List<PackagedSkinRuleOverride>) {
        _settings.value = _settings.value.copy(packagedSkinRuleOverrides = overrides)
        properties.setProperty("packaged_skin_rule_overrides", json.encodeToString<List<PackagedSkinRuleOverride>>(overrides))
        saveSettings()
    }

    // FTUE flag. Mutates the in-memory flow and writes it to the properties.
    override suspend fun updateHasSeenFtue(hasSeen: Boolean) {
        _settings.value = _settings.value.copy(hasSeenFtue = hasSeen)
        properties["has_seen_ftue"] = hasSeen.toString()
        saveSettings()
    }

    // Hand-off paused media controls. Mutates the flow and writes it to the properties.
    override suspend fun updateHandOffPausedMediaControls(enabled: Boolean) {
        _settings.value = _settings.value.copy(handOffPausedMediaControls = enabled)
        properties["hand_off_paused_media_controls"] = enabled.toString()
        saveSettings()
    }

    // Auto-download the next book in a followed random-progression series.
    // Mutates the flow and writes it to the properties.
    override suspend fun updateAutoDownloadNextInSeries(enabled: Boolean) {
        _settings.value = _settings.value.copy(autoDownloadNextInSeries = enabled)
        properties["auto_download_next_in_series"] = enabled.toString()
        saveSettings()
    }

    // Limit Random-Series auto-advance to progression-order series. Mutates
    // the flow and writes it to the properties.
    override suspend fun updateRandomSeriesProgressionOnly(enabled: Boolean) {
        _settings.value = _settings.value.copy(randomSeriesProgressionOnly = enabled)
        properties["random_series_progression_only"] = enabled.toString()
        saveSettings()
    }

    // Ask before auto-continuing a series. Mutates the flow and writes
    // it to the properties.
    override suspend fun updatePromptAutoContinueSeries(enabled: Boolean) {
        _settings.value = _settings.value.copy(promptAutoContinueSeries = enabled)
        properties["prompt_auto_continue_series"] = enabled.toString()
        saveSettings()
    }

    // Update methods (override interface)

    override suspend fun updateApiUrl(url: String) {
        _settings.value = _settings.value.copy(apiUrl = url)
        properties["api_url"] = url
        saveSettings()
    }

    override suspend fun updateDeviceName(name: String) {
        _settings.value = _settings.value.copy(deviceName = name)
        properties["device_name"] = name
        saveSettings()
    }

    override suspend fun updateSyncIntervalMinutes(minutes: Int) {
        _settings.value = _settings.value.copy(syncIntervalMinutes = minutes)
        properties["sync_interval_minutes"] = minutes.toString()
        saveSettings()
    }

    /**
     * Ids are joined with commas, e.g. {"a","b"} becomes "a,b". On load the text is split on
     * commas and blank pieces are dropped. That is how an empty set, stored as "", comes back
     * empty rather than as a set holding "".
     */
    override suspend fun updateDisabledDeviceIds(deviceIds: Set<String>) {
        _settings.value = _settings.value.copy(disabledDeviceIds = deviceIds)
        properties["disabled_device_ids"] = deviceIds.joinToString(",")
        saveSettings()
    }

    override suspend fun updateLastSyncTimestamp(timestamp: String) {
        _settings.value = _settings.value.copy(lastSyncTimestamp = timestamp)
        properties["last_sync_timestamp"] = timestamp
        saveSettings()
    }

    /**
     * Stored as decimal text. A missing or unparsable value loads as 0.
     */
    override suspend fun updateLastEventSyncTimestamp(timestamp: Long) {
        _settings.value = _settings.value.copy(lastEventSyncTimestamp = timestamp)
        properties["last_event_sync_timestamp"] = timestamp.toString()
        saveSettings()
    }

    override suspend fun updateHasTrackedInstall(tracked: Boolean) {
        _settings.value = _settings.value.copy(hasTrackedInstall = tracked)
        properties["has_tracked_install"] = tracked.toString()
        saveSettings()
    }

    override suspend fun updatePinInProgressBooks(pin: Boolean) {
        _settings.value = _settings.value.copy(pinInProgressBooks = pin)
        properties["pin_in_progress_books"] = pin.toString()
        saveSettings()
    }

    // Statistics collapsible sections, stored as a JSON array
    override suspend fun updateStatisticsCollapsedSections(sections: Set<String>) {
        _settings.value = _settings.value.copy(statisticsCollapsedSections = sections)
        properties["statistics_collapsed_sections"] = json.encodeToString(
            SetSerializer(String.serializer()),
            sections,
        )
        saveSettings()
    }

    // Banner suppression flag for the lite server banner.
    override suspend fun updateLiteServerBannerDismissed(dismissed: Boolean) {
        _settings.value = _settings.value.copy(liteServerBannerDismissed = dismissed)
        properties["lite_server_banner_dismissed"] = dismissed.toString()
        saveSettings()
    }

    /**
     * Stored as a JSON array like the collapsed sections; duplicates cannot occur because the
     * value is a Set.
     */
    override suspend fun updateLiteServerBannerSeenCompanionIds(ids: Set<String>) {
        _settings.value = _settings.value.copy(liteServerBannerSeenCompanionIds = ids)
        properties["lite_server_banner_seen_companion_ids"] = json.encodeToString(
            SetSerializer(String.serializer()),
            ids,
        )
        saveSettings()
    }

    override suspend fun updateDateFormatPreference(preference: DateFormatPreference) {
        _settings.value = _settings.value.copy(dateFormatPreference = preference)
        properties["date_format_preference"] = preference.name
        saveSettings()
    }


    override suspend fun updateTimeFormatPreference(preference: TimeFormatPreference) {
        _settings.value = _settings.value.copy(timeFormatPreference = preference)
        properties.setProperty("time_format_preference", preference.name)
        saveSettings()
    }

    override suspend fun updateWeekStartPreference(preference: WeekStartPreference) {
        _settings.value = _settings.value.copy(weekStartPreference = preference)
        properties.setProperty("week_start_preference", preference.name)
        saveSettings()
    }

    override suspend fun updateShowInAppBadgeNotifications(show: Boolean) {
        _settings.value = _settings.value.copy(showInAppBadgeNotifications = show)
        properties.setProperty("show_in_app_badge_notifications", show.toString())
        saveSettings()
    }

    /**
     * The list keeps its order and any duplicates. Undecodable text loads as an empty list.
     */
    override suspend fun updateBadgeNotificationTimestamps(timestamps: List<Long>) {
        _settings.value = _settings.value.copy(badgeNotificationTimestamps = timestamps)
        properties.setProperty("badge_notification_timestamps", json.encodeToString(timestamps))
        saveSettings()
    }

    override suspend fun updatePendingContributions(contributions: List<PendingContribution>) {
        // Only _settings changes here: nothing goes to properties and saveSettings is not called. The
        // notes sync timestamp below is handled the same way.
        _settings.value = _settings.value.copy(pendingContributions = contributions)
    }

    override suspend fun updatePauseOnNotification(enabled: Boolean) {
        // No-op on desktop
    }

    override suspend fun updateNotesLastSyncTimestamp(timestamp: Long) {
        _settings.value = _settings.value.copy(notesLastSyncTimestamp = timestamp)
    }

    override suspend fun updateShakeToExtendEnabled(enabled: Boolean) {
        // No-op on desktop
    }

    override suspend fun updateShakeSensitivity(sensitivity: ShakeSensitivity) {
        _settings.value = _settings.value.copy(shakeSensitivity = sensitivity)
        // Kept in memory only, not persisted
    }

    override suspend fun updateShakeExtendMinutes(minutes: Int) {
        _settings.value = _settings.value.copy(shakeExtendMinutes = minutes)
        // Kept in memory only, not persisted
    }

    override suspend fun updateShakeAction(action: ShakeAction) {
        _settings.value = _settings.value.copy(shakeAction = action)
        // Kept in memory only, not persisted
    }

    /**
     * Stored as an integer string. A missing or unparsable value loads as 0.
     */
    override suspend fun updateVoiceBoost(boostDb: Int) {
        _settings.value = _settings.value.copy(voiceBoost = boostDb)
        properties.setProperty("voice_boost", boostDb.toString())
        saveSettings()
    }

    /**
     * An undecodable value loads as EqualizerSettings(), so every field takes that class's
     * defaults.
     */
    override suspend fun updateEqualizerSettings(settings: EqualizerSettings) {
        _settings.value = _settings.value.copy(equalizerSettings = settings)
        properties.setProperty("equalizer_settings", json.encodeToString<EqualizerSettings>(settings))
        saveSettings()
    }

    /**
     * Stored with Float.toString, so e.g. -2.5 is written as "-2.5". A missing value loads as 0.
     */
    override suspend fun updatePitchSemitones(semitones: Float) {
        _settings.value = _settings.value.copy(pitchSemitones = semitones)
        properties.setProperty("pitch_semitones", semitones.toString())
        saveSettings()
    }

    /**
     * Setting this directly does not touch localLibraryPath. On load an absent key gives "", which
     * withDefaultLocalFolderSyncPath may then fill in.
     */
    override suspend fun updateLocalFolderSyncPath(path: String) {
        _settings.value = _settings.value.copy(localFolderSyncPath = path)
        properties.setProperty("local_folder_sync_path", path)
        saveSettings()
    }

    /**
     * Cursors are stored as decimal text and load as 0 when missing or unparsable; the pull cursor
     * below follows the same rule.
     */
    override suspend fun updateLocalFolderSyncPushCursor(cursor: Long) {
        _settings.value = _settings.value.copy(localFolderSyncPushCursor = cursor)
        properties.setProperty("local_folder_sync_push_cursor", cursor.toString())
        saveSettings()
    }

    override suspend fun updateLocalFolderSyncPullCursor(cursor: Long) {
        _settings.value = _settings.value.copy(localFolderSyncPullCursor = cursor)
        properties.setProperty("local_folder_sync_pull_cursor", cursor.toString())
        saveSettings()
    }

    override suspend fun updateDriveSyncEnabled(enabled: Boolean) {
        _settings.value = _settings.value.copy(driveSyncEnabled = enabled)
        properties.setProperty("drive_sync_enabled", enabled.toString())
        saveSettings()
    }

    /**
     * Written as plain text under its key; a missing key loads as "".
     */
    override suspend fun updateDriveAccountEmail(email: String) {
        _settings.value = _settings.value.copy(driveAccountEmail = email)
        properties.setProperty("drive_account_email", email)
        saveSettings()
    }

    /**
     * Push and pull cursors for drive sync are separate keys, each defaulting to 0 on load.
     */
    override suspend fun updateDriveSyncPushCursor(cursor: Long) {
        _settings.value = _settings.value.copy(driveSyncPushCursor = cursor)
        properties.setProperty("drive_sync_push_cursor", cursor.toString())
        saveSettings()
    }


    override suspend fun updateDriveSyncPullCursor(cursor: Long) {
        _settings.value = _settings.value.copy(driveSyncPullCursor = cursor)
        properties.setProperty("drive_sync_pull_cursor", cursor.toString())
        saveSettings()
    }

    /**
     * Example: a map {"x": 5} is stored as a JSON object and decoded back as Map<String, Long>.
     * Undecodable text gives an empty map.
     */
    override suspend fun updateLightweightSyncPushCursors(cursors: Map<String, Long>) {
        _settings.value = _settings.value.copy(lightweightSyncPushCursors = cursors)
        properties.setProperty("lightweight_sync_push_cursors", json.encodeToString<Map<String, Long>>(cursors))
        saveSettings()
    }

    override suspend fun updateLightweightSyncPullCursors(cursors: Map<String, Long>) {
        _settings.value = _settings.value.copy(lightweightSyncPullCursors = cursors)
        properties.setProperty("lightweight_sync_pull_cursors", json.encodeToString<Map<String, Long>>(cursors))
        saveSettings()
    }

    /**
     * A value in milliseconds, stored as decimal text. A missing or unparsable value loads as 0.
     */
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

    /**
     * An integer mode stored as text. A missing or unparsable value loads as 0.
     */
    override suspend fun updateSkinPlayerChapterTimeMode(mode: Int) {
        _settings.value = _settings.value.copy(skinPlayerChapterTimeMode = mode)
        properties.setProperty("skin_player_chapter_time_mode", mode.toString())
        saveSettings()
    }

    /**
     * The enum name is stored; an unknown name loads as FavoriteAutoAction.NONE.
     */
    override suspend fun updateFavoriteAutoAction(action: FavoriteAutoAction) {
        _settings.value = _settings.value.copy(favoriteAutoAction = action)
        properties.setProperty("favorite_auto_action", action.name)
        saveSettings()
    }

    override suspend fun updateLastFavoriteCheckTimestamp(timestamp: Long) {
        _settings.value = _settings.value.copy(lastFavoriteCheckTimestamp = timestamp)
        properties.setProperty("last_favorite_check_timestamp", timestamp.toString())
        saveSettings()
    }

    /**
     * An undecodable value loads as HeadsetGestureConfig() with that class's defaults.
     */
    override suspend fun updateGlobalHeadsetConfig(config: HeadsetGestureConfig) {
        _settings.value = _settings.value.copy(globalHeadsetConfig = config)
        properties.setProperty("global_headset_config", json.encodeToString<HeadsetGestureConfig>(config))
        saveSettings()
    }

    /**
     * The list holds one entry per address. Example: with entries for addresses A and B, a call
     * for B replaces B in place and keeps the order, while a call for C appends it at the end. The
     * full list is then re-encoded.
     */
    override suspend fun updateBluetoothDeviceSettings(settings: BluetoothDeviceSettings) {
        val current = _settings.value
        val updated = current.knownBluetoothDevices.toMutableList()
        // Replace the entry for the same device address, or append a new one
        val idx = updated.indexOfFirst { it.address == settings.address }
        if (idx >= 0) updated[idx] = settings else updated.add(settings)
        _settings.value = current.copy(knownBluetoothDevices = updated)
        properties.setProperty("known_bluetooth_devices", json.encodeToString<List<BluetoothDeviceSettings>>(updated))
        saveSettings()
    }

    override suspend fun updateAutoEnrichMetadata(enabled: Boolean) {
        _settings.value = _settings.value.copy(autoEnrichMetadata = enabled)
        properties.setProperty("auto_enrich_metadata", enabled.toString())
        saveSettings()
    }

    /**
     * properties.clear() drops every key, including the cached JSON strings and
     * connected_backends, so the next save writes a file with only the sync path. In-memory-only
     * values are reset too, because the whole AppSettings is rebuilt. This method does not take
     * connectedBackendsMutex.
     */
    override suspend fun resetToDefaults() {
        _settings.value = AppSettings(
            themePreference = ThemePreference.SYSTEM,
            enableNotifications = true,
            autoResume = true,
            localLibraryPath = defaultContentPath,
            skipIntervalSeconds = 30,
            keepScreenOn = false,
            playbackSpeed = 1.0f,
            playerUIConfiguration = desktopDefaultPlayerUIConfiguration,
            lastDirectory = "",
            fileBrowseMode = FileBrowseMode.Flat,
        ).withDefaultLocalFolderSyncPath()
        properties.clear()
        properties.setProperty("local_folder_sync_path", _settings.value.localFolderSyncPath)
        saveSettings()
    }

    /**
     * Under the lock so this whole-list replacement cannot interleave with addBackend,
     * removeBackend or updateBackend between their read and write.
     */
    override suspend fun updateConnectedBackends(backends: List<BackendConfig>) {
        connectedBackendsMutex.withLock {
            _settings.value = _settings.value.copy(connectedBackends = backends)
            properties.setProperty("connected_backends", json.encodeToString<List<BackendConfig>>(backends))
            saveSettings()
        }
    }


    /**
     * Written as plain text into the same file as the other settings; a missing key loads as "".
     */
    override suspend fun updateGalleryToken(token: String) {
        _settings.value = _settings.value.copy(galleryToken = token)
        properties.setProperty("gallery_token", token)
        saveSettings()
    }

    /**
     * Uses the default Json rather than the configured instance, both here and in loadSettings. So
     * unknown keys in stored records make decoding fail, and the list then loads as empty.
     */
    override suspend fun updateGallerySubmissions(submissions: List<GallerySubmissionRecord>) {
        _settings.value = _settings.value.copy(gallerySubmissions = submissions)
        properties.setProperty(
            "gallery_submissions",
            Json.encodeToString(submissions),
        )
        saveSettings()
    }

    /**
     * Appends without checking ids, so adding a config whose id already exists leaves two entries
     * with that id.
     */
    override suspend fun addBackend(config: BackendConfig) {
        connectedBackendsMutex.withLock {
            val updated = _settings.value.connectedBackends + config
            _settings.value = _settings.value.copy(connectedBackends = updated)
            properties.setProperty(
                "connected_backends",
                json.encodeToString(updated),
            )
            saveSettings()
        }
    }

    /**
     * filter drops every entry with a matching id; an id that matches nothing rewrites the same
     * list.
     */
    override suspend fun removeBackend(id: String) {
        connectedBackendsMutex.withLock {
            val updated = _settings.value.connectedBackends.filter { it.id != id }
            _settings.value = _settings.value.copy(connectedBackends = updated)
            properties.setProperty(
                "connected_backends",
                json.encodeToString(updated),
            )
            saveSettings()
        }
    }

    /**
     * map replaces every entry whose id matches. If none matches, the list is unchanged and is
     * still saved.
     */
    override suspend fun updateBackend(config: BackendConfig) {
        connectedBackendsMutex.withLock {
            val updated = _settings.value.connectedBackends.map { if (it.id == config.id) config else it }
            _settings.value = _settings.value.copy(connectedBackends = updated)
            properties.setProperty(
                "connected_backends",
                json.encodeToString(updated),
            )
            saveSettings()
        }
    }

    /**
     * Stores the whole per-key timestamp map as JSON. On load an undecodable value gives an empty
     * map.
     */
    override suspend fun updateLastEventSyncTimestamps(timestamps: Map<String, Long>) {
        _settings.value = _settings.value.copy(lastEventSyncTimestamps = timestamps)
        properties.setProperty(
            "last_event_sync_timestamps",
            json.encodeToString(timestamps),
        )
        saveSettings()
    }

    /**
     * Only one orientation's pair changes per call. Example: isLandscape true, x = 10f, y = null
     * stores "10.0" under the landscape x key and removes the landscape y key, leaving the
     * portrait keys as they were.
     */
    override suspend fun updateSleepTimerBubblePosition(x: Float?, y: Float?, isLandscape: Boolean) {
        if (isLandscape) {
            _settings.value = _settings.value.copy(sleepTimerBubbleLandscapeX = x, sleepTimerBubbleLandscapeY = y)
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


    /**
     * Booleans use toBooleanStrictOrNull, so only exact "true" or "false" count. A value like
     * "True" for skip_silences falls back to false. Numbers that do not parse also use defaults,
     * so sleep_timer_minutes=abc gives 30. Without a stored color_palette, the colorPalette field
     * becomes SKIN_DEFAULTS whenever player2_skin_id is present, and otherwise keeps its current
     * value.
     */
    private fun loadSettings() {
        // One try covers reading and parsing. If anything throws, the error is logged and
        // _settings keeps the starting state, while properties may already hold whatever was read
        // before the failure.
        try {
            if (settingsFile.exists()) {
                // Properties.load adds the file's entries to the existing table. At construction
                // the table is empty, so afterwards it matches the file.
                FileInputStream(settingsFile).use { properties.load(it) }
                
                // Builds a fresh AppSettings from the file rather than copying the current one.
                // Fields not named here take AppSettings' own defaults, and values kept only in
                // memory start empty on every launch.
                _settings.value = AppSettings(
                    themePreference = properties.getProperty("theme_preference")
                        ?.let {
                            // valueOf is case-sensitive, so a stored name that differs only in
                            // case from any constant throws and falls back to SYSTEM, as a missing
                            // key does.
                            try {
                                ThemePreference.valueOf(it)
                            } catch (e: Exception) {
                                ThemePreference.SYSTEM
                            }
                        }
                        ?: ThemePreference.SYSTEM,
                    colorPalette = properties.getProperty("color_palette")
                        ?.let { runCatching { ColorPalette.valueOf(it) }.getOrNull() }
                        ?: if (properties.getProperty("player2_skin_id") != null) ColorPalette.SKIN_DEFAULTS else _settings.value.colorPalette,
                    enableNotifications = properties.getProperty("notifications_enabled")?.toBooleanStrictOrNull() ?: true,
                    autoSync = properties.getProperty("auto_sync")?.toBooleanStrictOrNull() ?: true,
                    localLibraryPath = properties.getProperty("content_path") ?: defaultContentPath,
                    wifiOnlyDownloads = properties.getProperty("wifi_only_downloads")?.toBooleanStrictOrNull() ?: true,
                    sleepTimerMinutes = properties.getProperty("sleep_timer_minutes")?.toIntOrNull() ?: 30,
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
                        // A key that is present but names no constant makes valueOf throw; the
                        // catch below then picks Flat.
                        properties.getProperty("file_browse_mode")?.let { FileBrowseMode.valueOf(it) } ?: FileBrowseMode.Flat
                    } catch(e: Exception) {
                        // Only this field and the theme use try/catch; the other enum fields use
                        // runCatching with the same effect.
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
                    randomSeriesProgressionOnly = properties.getProperty("random_series_progression_only")?.toBooleanStrictOrNull() ?: true,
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
                    defaultPlaybackSpeed = properties.getProperty("default_playback_speed")?.toFloatOrNull() ?: 1.0f,
                    autoSkipSilences = properties.getProperty("auto_skip_silences")?.toBooleanStrictOrNull() ?: false,
                    autoStartPlayback = properties.getProperty("auto_start_playback")?.toBooleanStrictOrNull() ?: false,
                    isDriveModeActive = properties.getProperty("drive_mode_active")?.toBooleanStrictOrNull() ?: false,
                    driveModeIsBrightTheme = properties.getProperty("drive_mode_bright_theme")?.toBooleanStrictOrNull() ?: false,
                    rewindOnResume = properties.getProperty("rewind_on_resume")?.toBooleanStrictOrNull() ?: false,
                    rewindRules = properties.getProperty("rewind_rules")
                        ?.let { raw -> runCatching { json.decodeFromString<List<RewindRule>>(raw) }.getOrNull() }
                        ?: defaultRewindRules,
                    rewindToSilence = properties.getProperty("rewind_to_silence")?.toBooleanStrictOrNull() ?: false,
                    voiceBoost = properties.getProperty("voice_boost")?.toIntOrNull() ?: 0,
                    equalizerSettings = properties.getProperty("equalizer_settings")
                        ?.let { raw -> runCatching { json.decodeFromString<EqualizerSettings>(raw) }.getOrNull() }
                        ?: EqualizerSettings(),
                    pitchSemitones = properties.getProperty("pitch_semitones")?.toFloatOrNull() ?: 0f,
                    globalHeadsetConfig = properties.getProperty("global_headset_config")
                        ?.let { raw -> runCatching { json.decodeFromString<HeadsetGestureConfig>(raw) }.getOrNull() }
                        ?: HeadsetGestureConfig(),
                    knownBluetoothDevices = properties.getProperty("known_bluetooth_devices")
                        ?.let { raw -> runCatching { json.decodeFromString<List<BluetoothDeviceSettings>>(raw) }.getOrNull() }
                        ?: emptyList(),
                    skinFilterSettings = properties.getProperty("skin_filter_settings")
                        ?.let { raw -> runCatching { json.decodeFromString<SkinFilterSettings>(raw) }.getOrNull() }
                        ?: SkinFilterSettings(),
                    userSkinRules = properties.getProperty("user_skin_rules")
                        ?.let { raw -> runCatching { json.decodeFromString<List<UserSkinRule>>(raw) }.getOrNull() }
                        ?: emptyList(),
                    packagedSkinRuleOverrides = properties.getProperty("packaged_skin_rule_overrides")
                        ?.let { raw -> runCatching { json.decodeFromString<List<PackagedSkinRuleOverride>>(raw) }.getOrNull() }
                        ?: emptyList(),
                    playerCustomization = properties.getProperty("player_customization")
                        ?.let { raw -> runCatching { json.decodeFromString<PlayerCustomization>(raw) }.getOrNull() }
                        ?: PlayerCustomization(),
                    widgetSettings = properties.getProperty("widget_settings")
                        ?.let { raw -> runCatching { json.decodeFromString<WidgetSettings>(raw) }.getOrNull() }
                        ?: WidgetSettings(),
                    skinChaosMode = properties.getProperty("skin_chaos_mode")
                        ?.let { runCatching { ChaosMode.valueOf(it) }.getOrNull() }
                        ?: ChaosMode.OFF,
                    themeChaosMode = properties.getProperty("theme_chaos_mode")
                        ?.let { runCatching { ChaosMode.valueOf(it) }.getOrNull() }
                        ?: ChaosMode.OFF,
                    autoDownloadNextInSeries = properties.getProperty("auto_download_next_in_series")?.toBooleanStrictOrNull() ?: false,
                    promptAutoContinueSeries = properties.getProperty("prompt_auto_continue_series")?.toBooleanStrictOrNull() ?: false,
                    deviceName = properties.getProperty("device_name") ?: "",
                    syncIntervalMinutes = properties.getProperty("sync_interval_minutes")?.toIntOrNull() ?: 15,
                    disabledDeviceIds = properties.getProperty("disabled_device_ids")
                        ?.split(",")?.filter { it.isNotBlank() }?.toSet()
                        ?: emptySet(),
                    lastSyncTimestamp = properties.getProperty("last_sync_timestamp") ?: "",
                    lastEventSyncTimestamp = properties.getProperty("last_event_sync_timestamp")?.toLongOrNull() ?: 0L,
                    hasTrackedInstall = properties.getProperty("has_tracked_install")?.toBooleanStrictOrNull() ?: false,
                    pinInProgressBooks = properties.getProperty("pin_in_progress_books")?.toBooleanStrictOrNull() ?: true,
                    showInAppBadgeNotifications = properties.getProperty("show_in_app_badge_notifications")?.toBooleanStrictOrNull() ?: true,
                    lastFolderPath = properties.getProperty("last_folder_path") ?: "",
                    driveSyncEnabled = properties.getProperty("drive_sync_enabled")?.toBooleanStrictOrNull() ?: false,
                    driveAccountEmail = properties.getProperty("drive_account_email") ?: "",
                    driveSyncPushCursor = properties.getProperty("drive_sync_push_cursor")?.toLongOrNull() ?: 0L,
                    driveSyncPullCursor = properties.getProperty("drive_sync_pull_cursor")?.toLongOrNull() ?: 0L,
                    jumpLockAutoLockAfterMs = properties.getProperty("jump_lock_auto_lock_after_ms")?.toLongOrNull() ?: 0L,
                    skinPlayerShowTimeRemaining = properties.getProperty("skin_player_show_time_remaining")?.toBooleanStrictOrNull() ?: false,
                    skinPlayerChapterTimeMode = properties.getProperty("skin_player_chapter_time_mode")?.toIntOrNull() ?: 0,
                    favoriteAutoAction = properties.getProperty("favorite_auto_action")
                        ?.let { runCatching { FavoriteAutoAction.valueOf(it) }.getOrNull() }
                        ?: FavoriteAutoAction.NONE,
                    lastFavoriteCheckTimestamp = properties.getProperty("last_favorite_check_timestamp")?.toLongOrNull() ?: 0L,
                    autoEnrichMetadata = properties.getProperty("auto_enrich_metadata")?.toBooleanStrictOrNull() ?: false,
                ).withDefaultLocalFolderSyncPath()
            }
        } catch (e: Exception) {
            // Failures are logged and not rethrown, so construction never fails on a corrupt or
            // unreadable file. The migration below still runs with whatever state exists.
            Napier.e("Failed to load desktop settings", e, tag = "DesktopSettings")
        }
        // Persist the default local folder sync path when it had to be filled in.
        val migratedSettings = _settings.value.withDefaultLocalFolderSyncPath()
        // Runs whether or not the file existed. When withDefaultLocalFolderSyncPath changes the
        // path, e.g. from an empty string on first launch, the value is stored and saved, so a
        // settings file may be created at startup.
        if (migratedSettings.localFolderSyncPath != _settings.value.localFolderSyncPath) {
            // The flow is updated before saving, so collectors and the file agree on the filled-in
            // path.
            _settings.value = migratedSettings
            properties.setProperty("local_folder_sync_path", migratedSettings.localFolderSyncPath)
            saveSettings()
        }
    }


    /**
     * Runs on the calling coroutine's thread and writes every key in properties each time, so any
     * one setter also writes pending changes from the others.
     */
    private fun saveSettings() {
        try {
            // Creates the parent folder chain on first save; mkdirs does nothing if it already
            // exists.
            settingsFile.parentFile?.mkdirs()
            // outputStream truncates the file before Properties.store writes the header comment, a
            // timestamp comment and all entries; use closes the stream even when store throws.
            settingsFile.outputStream().use { properties.store(it, "Librarian Desktop Settings") }
            // Applied after every write, not only on creation, so the permissions are set again
            // each time the file is rewritten.
            restrictToOwner(settingsFile)
        } catch (e: Exception) {
            Napier.e("Failed to save desktop settings", e, "DesktopSettings")
        }
    }

    /**
     * Best-effort restriction of [file] to owner-only read/write. Logs when the permissions
     * could not be applied; any exception is swallowed.
     */
    private fun restrictToOwner(file: File) {
        // runCatching swallows exceptions such as a SecurityException from the permission calls,
        // so a failure here never reaches saveSettings' error log.
        runCatching {
            // Order matters: access for everyone is cleared first, then granted back to the owner
            // only. With && a failing step skips the rest, so applied is true only when all four
            // calls succeed.
            val applied = file.setReadable(false, false) &&
                    file.setWritable(false, false) &&
                    file.setReadable(true, true) &&
                    file.setWritable(true, true)
            if (!applied) {
                Napier.d("Desktop settings file is not POSIX-permissioned (expected on Windows)", tag = "DesktopSettings")
            }
        }
    }

    /**
     * Cached JSON is kept only in properties and never in the flow, so collectors are not
     * notified. It still reaches disk and is read back at startup through Properties.load.
     */
    override suspend fun saveCachedGoalsJson(json: String) {
        properties.setProperty("cached_goals_json", json)
        saveSettings()
    }

    /**
     * Returns null when nothing has been cached, or after resetToDefaults has cleared the table.
     */
    override suspend fun getCachedGoalsJson(): String? = properties.getProperty("cached_goals_json")

    /**
     * Same raw-string caching as the goals cache, under its own key.
     */
    override suspend fun saveCachedBookGoalsJson(json: String) {
        properties.setProperty("cached_book_goals_json", json)
        saveSettings()
    }

    override suspend fun getCachedBookGoalsJson(): String? = properties.getProperty("cached_book_goals_json")

    /**
     * Same raw-string caching, with no parsing or checking of the JSON.
     */
    override suspend fun saveCachedUserBadgesJson(json: String) {
        properties.setProperty("cached_user_badges_json", json)
        saveSettings()
    }

    override suspend fun getCachedUserBadgesJson(): String? = properties.getProperty("cached_user_badges_json")

    /**
     * Same raw-string caching; the stored text is exactly what the caller passed.
     */
    override suspend fun saveCachedBadgeStatsJson(json: String) {
        properties.setProperty("cached_badge_stats_json", json)
        saveSettings()
    }

    override suspend fun getCachedBadgeStatsJson(): String? = properties.getProperty("cached_badge_stats_json")

    /**
     * Same raw-string caching; a later call overwrites the earlier text.
     */
    override suspend fun saveCachedBadgesCatalogJson(json: String) {
        properties.setProperty("cached_badges_catalog_json", json)
        saveSettings()
    }

    override suspend fun getCachedBadgesCatalogJson(): String? = properties.getProperty("cached_badges_catalog_json")

    /**
     * Same raw-string caching as the other get/save pairs.
     */
    override suspend fun saveCachedGroupsJson(json: String) {
        properties.setProperty("cached_groups_json", json)
        saveSettings()
    }

    override suspend fun getCachedGroupsJson(): String? = properties.getProperty("cached_groups_json")

    /**
     * Delegates to SettingsManager's default implementation; nothing is written to properties
     * here.
     */
    override suspend fun updateBrowseFilterState(screenKey: String, serializedState: String) =
        super.updateBrowseFilterState(screenKey, serializedState)

    /**
     * Also delegates to the interface default, so results depend on that implementation rather
     * than on this class's properties table.
     */
    override suspend fun getBrowseFilterState(screenKey: String): String? =
        super.getBrowseFilterState(screenKey)

}
