package com.draroren.librarian.domain.settings

import java.util.Properties
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class DesktopSettingsManagerImpl : SettingsManager {

    private val json = Json { configureJson(this) }

    /**
     * Values go in as strings because Properties.store writes String keys and values, so numbers,
     * booleans and enums are converted before they are put here.
     */
    private val properties = Properties()

    // MutableStateFlow for reactive settings
    private val _settings: MutableStateFlow<AppSettings>

    override suspend fun updatePackagedSkinRuleOverrides(overrides: List<PackagedSkinRuleOverride>) {
        _settings.value = _settings.value.copy(packagedSkinRuleOverrides = overrides)
    }

    // FTUE flag. Mutates the in-memory flow and writes it to the properties.
    override suspend fun updateHasSeenFtue(hasSeen: Boolean) {
        // Each update sets the flow first and then writes the property, so collectors see the new
        // value even if saveSettings fails afterwards.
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

    override suspend fun updateDisabledDeviceIds(deviceIds: Set<String>) {
        _settings.value = _settings.value.copy(disabledDeviceIds = deviceIds)
        // Stored comma-joined: {"a", "b"} becomes "a,b", and an empty set becomes an empty string.
        properties["disabled_device_ids"] = deviceIds.joinToString(",")
        saveSettings()
    }

    override suspend fun updateLastSyncTimestamp(timestamp: String) {
        _settings.value = _settings.value.copy(lastSyncTimestamp = timestamp)
        properties["last_sync_timestamp"] = timestamp
        saveSettings()
    }

    override suspend fun updateLastEventSyncTimestamp(timestamp: Long) {
        _settings.value = _settings.value.copy(lastEventSyncTimestamp = timestamp)
        // Kept as the decimal text of the Long, for example 1700000000000 becomes "1700000000000".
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
        // Unlike the device ids, this set is stored as a JSON array: {"x", "y"} becomes ["x","y"],
        // and an empty set becomes [].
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

    override suspend fun updateLiteServerBannerSeenCompanionIds(ids: Set<String>) {
        _settings.value = _settings.value.copy(liteServerBannerSeenCompanionIds = ids)
        // Uses the same JSON array form as the statistics sections, so both are written by the
        // shared json instance.
        properties["lite_server_banner_seen_companion_ids"] = json.encodeToString(
            SetSerializer(String.serializer()),
            ids,
        )
        saveSettings()
    }

    override suspend fun updateDateFormatPreference(preference: DateFormatPreference) {
        _settings.value = _settings.value.copy(dateFormatPreference = preference)
        // Stores the enum constant's name, so renaming a constant changes the text that is written
        // for it.
        properties["date_format_preference"] = preference.name
        saveSettings()
    }
}
