package com.draroren.librarian.domain.settings

import com.draroren.librarian.domain.audio.EqualizerSettings
import com.draroren.librarian.domain.model.PendingContribution
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.Properties

/**
 * Every update replaces the whole AppSettings in _settings through copy. Only some of them also
 * write a string entry to props and call saveSettings.
 */
class DesktopSettingsManagerImpl : SettingsManager {

    private val _settings = MutableStateFlow(AppSettings())

    private val props = Properties()
    /**
     * ignoreUnknownKeys lets decoding skip JSON fields that the target type lacks. encodeDefaults
     * writes fields even when they hold their default value.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    override suspend fun updateTimeFormatPreference(preference: TimeFormatPreference) {
        // The in-memory value changes before saving, so it stays changed even if saveSettings
        // throws.
        _settings.value = _settings.value.copy(timeFormatPreference = preference)
        // Stored by enum constant name, so renaming a constant changes what is written.
        props.setProperty("time_format_preference", preference.name)
        saveSettings()
    }

    override suspend fun updateWeekStartPreference(preference: WeekStartPreference) {
        _settings.value = _settings.value.copy(weekStartPreference = preference)
        props.setProperty("week_start_preference", preference.name)
        saveSettings()
    }

    override suspend fun updateShowInAppBadgeNotifications(show: Boolean) {
        _settings.value = _settings.value.copy(showInAppBadgeNotifications = show)
        props.setProperty("show_in_app_badge_notifications", show.toString())
        saveSettings()
    }

    override suspend fun updateBadgeNotificationTimestamps(timestamps: List<Long>) {
        _settings.value = _settings.value.copy(badgeNotificationTimestamps = timestamps)
        // Properties holds only strings, so the list is stored as JSON text, e.g. listOf(1L, 2L)
        // becomes "[1,2]".
        props.setProperty("badge_notification_timestamps", json.encodeToString(timestamps))
        saveSettings()
    }

    override suspend fun updatePendingContributions(contributions: List<PendingContribution>) {
        // Only _settings changes here: nothing goes to props and saveSettings is not called. The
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

    override suspend fun updateVoiceBoost(boostDb: Int) {
        // Held in memory only, like the equalizer and pitch updates below.
        _settings.value = _settings.value.copy(boostDb = boostDb)
    }

    override suspend fun updateEqualizerSettings(settings: EqualizerSettings) {
        _settings.value = _settings.value.copy(equalizerSettings = settings)
    }

    override suspend fun updatePitchSemitones(semitones: Float) {
        _settings.value = _settings.value.copy(pitchSemitones = semitones)
    }

    override suspend fun updateLocalFolderSyncPath(path: String) {
        _settings.value = _settings.value.copy(localFolderSyncPath = path)
        props.setProperty("local_folder_sync_path", path)
        saveSettings()
    }

    override suspend fun updateLocalFolderSyncPushCursor(cursor: Long) {
        _settings.value = _settings.value.copy(localFolderSyncPushCursor = cursor)
        // Stored as decimal text, e.g. 1700L becomes "1700".
        props.setProperty("local_folder_sync_push_cursor", cursor.toString())
        saveSettings()
    }

    override suspend fun updateLocalFolderSyncPullCursor(cursor: Long) {
        _settings.value = _settings.value.copy(localFolderSyncPullCursor = cursor)
        props.setProperty("local_folder_sync_pull_cursor", cursor.toString())
        saveSettings()
    }

    override suspend fun updateDriveSyncEnabled(enabled: Boolean) {
        _settings.value = _settings.value.copy(driveSyncEnabled = enabled)
        props.setProperty("drive_sync_enabled", enabled.toString())
        saveSettings()
    }

    override suspend fun updateDriveAccountEmail(email: String) {
        _settings.value = _settings.value.copy(driveAccountEmail = email)
        props.setProperty("drive_account_email", email)
        saveSettings()
    }

    override suspend fun updateDriveSyncPushCursor(cursor: Long) {
        _settings.value = _settings.value.copy(driveSyncPushCursor = cursor)
        props.setProperty("drive_sync_push_cursor", cursor.toString())
        saveSettings()
    }

}
