package com.draroren.librarian.domain.settings

import com.draroren.librarian.domain.backend.BackendConfig
import com.draroren.librarian.domain.ui.PlayerUIConfiguration
import kotlinx.coroutines.flow.StateFlow

/**
 * Interface for managing application settings
 */
interface SettingsManager {
    /**
     * Flow of current application settings
     */
    val settings: StateFlow<AppSettings>
    
    /**
     * Update theme preference
     */
    suspend fun updateThemePreference(theme: ThemePreference)
    
    /**
     * Update notifications enabled
     */
    suspend fun updateNotificationsEnabled(enabled: Boolean)
    
    /**
     * Update auto sync setting
     */
    suspend fun updateAutoSync(enabled: Boolean)

    /**
     * Update content path
     */
    suspend fun updateContentPath(path: String)
    
    /**
     * Update WiFi-only downloads
     */
    suspend fun updateWifiOnlyDownloads(enabled: Boolean)
    
    /**
     * Update sleep timer minutes
     */
    suspend fun updateSleepTimerMinutes(minutes: Int)
    
    /**
     * Update skip silences when playing
     */
    suspend fun updateSkipSilences(enabled: Boolean)
    
    /**
     * Update playback speed
     */
    suspend fun updatePlaybackSpeed(speed: Float)
    
    /**
     * Update default playback speed
     */
    suspend fun updateDefaultPlaybackSpeed(speed: Float)
    
    /**
     * Update auto skip silences
     */
    suspend fun updateAutoSkipSilences(enabled: Boolean)
    
    /**
     * Update auto start playback after opening book
     */
    suspend fun updateAutoStartPlayback(enabled: Boolean)
    
    /**
     * Update color palette
     */
    suspend fun updateColorPalette(palette: ColorPalette)
    
    /**
     * Update player customization
     */
    suspend fun updatePlayerCustomization(customization: PlayerCustomization)
    
    /**
     * Update player UI configuration
     */
    suspend fun updatePlayerUIConfiguration(configuration: PlayerUIConfiguration)
    
    /**
     * Update widget settings
     */
    suspend fun updateWidgetSettings(widgetSettings: WidgetSettings)
    
    /**
     * Update last search query
     */
    suspend fun updateLastSearchQuery(query: String)
    
    /**
     * Update library grid view preference
     */
    suspend fun updateLibraryGridView(isGridView: Boolean)
    
    /**
     * Update file browse mode
     */
    suspend fun updateFileBrowseMode(mode: FileBrowseMode)
    
    /**
     * Update last selected library filter
     */
    suspend fun updateLastLibraryFilter(filter: String)
    
    /**
     * Update library sort option
     */
    suspend fun updateLibrarySort(sort: String)
    
    /**
     * Update library sort direction
     */
    suspend fun updateLibrarySortDirection(direction: String)
    
    /**
     * Update library search query
     */
    suspend fun updateLibrarySearchQuery(query: String)
    
    /**
     * Update last folder path
     */
    suspend fun updateLastFolderPath(path: String)
    
    /**
     * Update drive mode active state
     */
    suspend fun updateDriveModeActive(isDriveModeActive: Boolean)
    
    /**
     * Update drive mode bright theme preference
     */
    suspend fun updateDriveModeBrightTheme(isBrightTheme: Boolean)
    
    /**
     * Save custom color palette
     */
    suspend fun saveCustomColorPalette(palette: CustomColorPalette)
    
    /**
     * Update active custom palette ID
     */
    suspend fun updateActiveCustomPalette(paletteId: String)
    
    /**
     * Delete custom color palette
     */
    suspend fun deleteCustomColorPalette(paletteId: String)
    
    /**
     * Update rewind on resume settings
     */
    suspend fun updateRewindOnResume(enabled: Boolean)
    
    /**
     * Update rewind rules
     */
    suspend fun updateRewindRules(rules: List<RewindRule>)
    
    /**
     * Update rewind to silence setting
     */
    suspend fun updateRewindToSilence(enabled: Boolean)

    /**
     * Update Player 2 skin id
     */
    suspend fun updatePlayer2SkinId(skinId: String?)

    /**
     * Update skin chaos mode
     */
    suspend fun updateSkinChaosMode(mode: ChaosMode)

    /**
     * Update theme chaos mode
     */
    suspend fun updateThemeChaosMode(mode: ChaosMode)

    /**
     * Record a community vote for a skin.
     */
    suspend fun voteSkin(skinId: String, isUpvote: Boolean)

    /**
     * Record a community vote for a theme.
     */
    suspend fun voteTheme(themeId: String, isUpvote: Boolean)

    /**
     * Update last chaos skin ID for book
     */
    suspend fun updateLastChaosSkinForBook(bookId: String, skinId: String)

    /**
     * Update last chaos theme ID for book
     */
    suspend fun updateLastChaosThemeForBook(bookId: String, themeId: String)

    /**
     * Update skin filter settings
     */
    suspend fun updateSkinFilterSettings(settings: SkinFilterSettings)
    
    /**
     * Update user-defined skin rules
     */
    suspend fun updateUserSkinRules(rules: List<UserSkinRule>)

    /**
     * Update per-rule overrides for packaged (asset-bundled) skin rules.
     */
    suspend fun updatePackagedSkinRuleOverrides(overrides: List<PackagedSkinRuleOverride>) {}

    /**
     * Update first time user experience completion status
     */
    suspend fun updateHasSeenFtue(hasSeen: Boolean)
    
    /**
     * Update Hand Off Paused Media Controls preference
     */
    suspend fun updateHandOffPausedMediaControls(enabled: Boolean)
    
    /**
     * Update Auto Download Next in Series setting
     */
    suspend fun updateAutoDownloadNextInSeries(enabled: Boolean)
    
    /**
     * Update Random Series Progression Only setting
     */
    suspend fun updateRandomSeriesProgressionOnly(enabled: Boolean)
    
    /**
     * Update Prompt Auto Continue Series setting
     */
    suspend fun updatePromptAutoContinueSeries(enabled: Boolean)
    
    /**
     * Update scroll position for a screen
     */
    suspend fun updateScrollPosition(screenKey: String, index: Int, offset: Int)
    
    /**
     * Update view mode preference (grid or list) for a screen
     */
    suspend fun updateViewModePreference(screenKey: String, isGridView: Boolean)

    /**
     * Update the selected tab preference for a screen that has multiple tabs.
     */
    suspend fun updateSelectedTabPreference(screenKey: String, tab: String) {}
    
    /**
     * Update API URL
     */
    suspend fun updateApiUrl(url: String)

    /**
     * Abstract, so every implementation must supply it, unlike the methods here that have empty
     * default bodies.
     */
    suspend fun updateDeviceName(name: String)
    
    /**
     * Update sync interval in minutes
     */
    suspend fun updateSyncIntervalMinutes(minutes: Int)

    /**
     * Takes a Set, so duplicate device IDs collapse before they reach the implementation. Each
     * call passes the whole set to replace, not one ID to add.
     */
    suspend fun updateDisabledDeviceIds(deviceIds: Set<String>)
    
    /**
     * This timestamp is a String, while the event-sync cursor below is a Long. The interface does
     * not convert between them, so each caller must keep to its own type.
     */
    suspend fun updateLastSyncTimestamp(timestamp: String)
    
    /**
     * Single Long cursor for event sync. updateLastEventSyncTimestamps keeps a separate per-server
     * map, and neither method writes the other's value.
     */
    suspend fun updateLastEventSyncTimestamp(timestamp: Long)
    
    /**
     * Abstract boolean update that every implementation must provide.
     */
    suspend fun updateHasTrackedInstall(tracked: Boolean)
    
    /**
     * Abstract boolean update that every implementation must provide.
     */
    suspend fun updatePinInProgressBooks(pin: Boolean)
    
    /**
     * Update show in-app badge notifications setting
     */
    suspend fun updateShowInAppBadgeNotifications(show: Boolean)
    /**
     * Default body is empty, so implementations that do not override it drop these timestamps
     * silently.
     */
    suspend fun updateBadgeNotificationTimestamps(timestamps: List<Long>) {}

    
    /**
     * Update pending contributions queue
     */
    suspend fun updatePendingContributions(contributions: List<com.draroren.librarian.domain.model.PendingContribution>)
    
    /**
     * Update pause on notification setting
     */
    suspend fun updatePauseOnNotification(enabled: Boolean)
    
    /**
     * Update notes sync timestamp.
     */
    suspend fun updateNotesLastSyncTimestamp(timestamp: Long)

    /**
     * Update shake to extend sleep timer enabled setting
     */
    suspend fun updateShakeToExtendEnabled(enabled: Boolean)
    
    /**
     * Update shake sensitivity setting
     */
    suspend fun updateShakeSensitivity(sensitivity: com.draroren.librarian.domain.settings.ShakeSensitivity)
    
    /**
     * Update shake extend duration in minutes
     */
    suspend fun updateShakeExtendMinutes(minutes: Int)
    
    /**
     * Update shake action (what happens when device is shaken)
     */
    suspend fun updateShakeAction(action: com.draroren.librarian.domain.settings.ShakeAction)
    
    /**
     * Update voice boost amount in dB
     */
    suspend fun updateVoiceBoost(boostDb: Int)
    
    /**
     * Update equalizer settings
     */
    suspend fun updateEqualizerSettings(settings: com.draroren.librarian.domain.audio.EqualizerSettings)

    /**
     * Update pitch shift amount in semitones
     */
    suspend fun updatePitchSemitones(semitones: Float)

    // ========== LOCAL FOLDER SYNC ==========

    /**
     * Update the local folder sync path.
     */
    suspend fun updateLocalFolderSyncPath(path: String)

    /** Update the push cursor for local folder sync. */
    suspend fun updateLocalFolderSyncPushCursor(cursor: Long)

    /** Update the pull cursor for local folder sync. */
    suspend fun updateLocalFolderSyncPullCursor(cursor: Long)

    // ========== DRIVE SYNC ==========
    /** Update Drive sync enabled. */
    suspend fun updateDriveSyncEnabled(enabled: Boolean)

    /** Update the linked Drive account email. */
    suspend fun updateDriveAccountEmail(email: String)

    /** Update the push cursor for Drive sync. */
    suspend fun updateDriveSyncPushCursor(cursor: Long)

    /** Update the pull cursor for Drive sync. */
    suspend fun updateDriveSyncPullCursor(cursor: Long)

    /** Persist per-server push cursors for lightweight sync. */
    suspend fun updateLightweightSyncPushCursors(cursors: Map<String, Long>)

    /** Persist per-server pull cursors for lightweight sync. */
    suspend fun updateLightweightSyncPullCursors(cursors: Map<String, Long>)

    // ========== JUMP LOCK ==========

    suspend fun updateJumpLockAutoLockAfterMs(ms: Long)

    /** Player 2 skin: show total time remaining. */
    suspend fun updateSkinPlayerShowTimeRemaining(show: Boolean)
    /** Player 2 skin: chapter-time label mode. */
    suspend fun updateSkinPlayerChapterTimeMode(mode: Int)
    /** Prefer the in-app file viewer over external apps when opening files. */
    suspend fun updatePreferInAppFileViewer(enabled: Boolean) {}

    /**
     * Both coordinates are nullable, so callers may pass null for either. Kotlin does not let an
     * override redeclare a default value, so isLandscape = false holds for every implementation. A
     * caller that omits it writes the portrait position.
     */
    suspend fun updateSleepTimerBubblePosition(x: Float?, y: Float?, isLandscape: Boolean = false)

    /**
     * Abstract, so every implementation must handle each FavoriteAutoAction passed in.
     */
    suspend fun updateFavoriteAutoAction(action: FavoriteAutoAction)

    /**
     * Takes a Long timestamp, the same type as the other sync cursors here, not the String form
     * used by updateLastSyncTimestamp.
     */
    suspend fun updateLastFavoriteCheckTimestamp(timestamp: Long)

    /** Global headset gesture config. */
    suspend fun updateGlobalHeadsetConfig(config: com.draroren.librarian.domain.settings.HeadsetGestureConfig)

    /** Bluetooth device connect/disconnect settings. */
    suspend fun updateBluetoothDeviceSettings(settings: com.draroren.librarian.domain.settings.BluetoothDeviceSettings)

    /**
     * Update auto-enrich metadata setting.
     */
    suspend fun updateAutoEnrichMetadata(enabled: Boolean)

    // ========== STATISTICS SCREEN ==========

    /** Titles of statistics cards the user has collapsed. */
    suspend fun updateStatisticsCollapsedSections(sections: Set<String>) {}

    // ========== DATE / TIME FORMAT ==========

    suspend fun updateDateFormatPreference(preference: com.draroren.librarian.domain.settings.DateFormatPreference) {}
    /**
     * No-op by default, like updateDateFormatPreference.
     */
    suspend fun updateTimeFormatPreference(preference: com.draroren.librarian.domain.settings.TimeFormatPreference) {}
    /**
     * No-op by default, like the date and time format updates above.
     */
    suspend fun updateWeekStartPreference(preference: com.draroren.librarian.domain.settings.WeekStartPreference) {}

    // ========== LITE SERVER BANNER ==========

    /**
     * Persist whether the user has permanently dismissed the Lite-server upgrade banner.
     */
    suspend fun updateLiteServerBannerDismissed(dismissed: Boolean) {}

    /**
     * Persist the set of companion server IDs for which the upgrade banner has already been shown.
     */
    suspend fun updateLiteServerBannerSeenCompanionIds(ids: Set<String>) {}

    /**
     * Reset settings to defaults
     */
    suspend fun resetToDefaults()

    // ========== MULTI-BACKEND CONFIGURATION ==========

    /**
     * Update the list of connected backend configurations
     */
    suspend fun updateConnectedBackends(backends: List<BackendConfig>)

    /** Persist the Gallery device token. */
    suspend fun updateGalleryToken(token: String) {}

    /** Persist the Gallery submission list. */
    suspend fun updateGallerySubmissions(submissions: List<com.draroren.librarian.domain.settings.GallerySubmissionRecord>) {}

    /**
     * No-op by default, so the flag is only kept by implementations that override this.
     */
    suspend fun updateAlphaBackendsEnabled(enabled: Boolean) {}

    /**
     * Add a single backend to the connected backends list
     */
    suspend fun addBackend(config: BackendConfig)

    /**
     * Remove a backend from the connected backends list by ID
     */
    suspend fun removeBackend(id: String)

    /**
     * Update an existing backend configuration
     */
    suspend fun updateBackend(config: BackendConfig)

    /**
     * Persist per-server incremental sync cursors.
     */
    suspend fun updateLastEventSyncTimestamps(timestamps: Map<String, Long>)

    /**
     * Persist the cached goals JSON.
     */
    suspend fun saveCachedGoalsJson(json: String) {}

    /**
     * Return the cached goals JSON, or `null` if none is stored.
     */
    suspend fun getCachedGoalsJson(): String? = null

    /**
     * The default save does nothing and the default get returns null. An implementation that
     * overrides only one of the two will never return what was saved, so override both.
     */
    suspend fun saveCachedBookGoalsJson(json: String) {}
    /**
     * Returns null until an implementation overrides it, so callers must treat null as "nothing
     * cached", even right after a save.
     */
    suspend fun getCachedBookGoalsJson(): String? = null

    /**
     * Same pairing as the book goals cache: override this together with getCachedUserBadgesJson,
     * or saved JSON is never read back.
     */
    suspend fun saveCachedUserBadgesJson(json: String) {}
    /**
     * Null means no cached user badges, and it is also the default result when the method is not
     * overridden.
     */
    suspend fun getCachedUserBadgesJson(): String? = null

    /**
     * Paired with getCachedBadgeStatsJson. The no-op default means nothing is stored unless both
     * are overridden.
     */
    suspend fun saveCachedBadgeStatsJson(json: String) {}
    /**
     * Null both when nothing is stored and when the implementation leaves this default in place.
     */
    suspend fun getCachedBadgeStatsJson(): String? = null

    /**
     * Paired with getCachedBadgesCatalogJson. Override both or neither.
     */
    suspend fun saveCachedBadgesCatalogJson(json: String) {}
    /**
     * Null means no cached catalog, and is also the default result.
     */
    suspend fun getCachedBadgesCatalogJson(): String? = null

    /**
     * Paired with getCachedGroupsJson. The no-op default drops the JSON.
     */
    suspend fun saveCachedGroupsJson(json: String) {}
    /**
     * Null means no cached groups, and is also the default result.
     */
    suspend fun getCachedGroupsJson(): String? = null

    /**
     * Persist serialized browse-filter state for a screen.
     */
    suspend fun updateBrowseFilterState(screenKey: String, serializedState: String) {}

    /**
     * No-op by default, so implementations that do not override it ignore the preference.
     */
    suspend fun updateLargeFastScrollLetters(enabled: Boolean) {}

    /**
     * Return the serialized browse-filter state for a screen, or null if none stored.
     */
    suspend fun getBrowseFilterState(screenKey: String): String? = null

    // Font overrides
    suspend fun updateFontSizePreference(preference: FontSizePreference) {}
    /**
     * fontFamily is nullable, so callers may pass null here. The default body ignores the call.
     */
    suspend fun updateAppFontOverride(fontFamily: String?) {}
    /**
     * Same nullable parameter and no-op default as updateAppFontOverride.
     */
    suspend fun updateTitleFontOverride(fontFamily: String?) {}

    // Player background override
    suspend fun updatePlayerBackgroundOverride(override: PlayerBackgroundOverride?) {}

    // Voice input trigger
    suspend fun updateVoiceInputTrigger(trigger: VoiceInputTrigger) {}
}
