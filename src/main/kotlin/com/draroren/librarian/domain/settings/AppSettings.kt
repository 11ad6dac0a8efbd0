/*
 * Holds the whole application configuration as one immutable serializable value, grouped by the
 * inline comments into appearance, notifications, library, playback, date and time, and account
 * and sync fields. Every property is a val with a default, so changes go through the generated
 * copy, which returns a new instance and leaves the old one as it was. Because the class is
 * @Serializable, kotlinx.serialization can encode it, and on decoding any field missing from the
 * input takes its default. Nullable fields such as the font overrides, the skin id and the sleep
 * timer bubble coordinates default to null rather than to a value.
 */
package com.draroren.librarian.domain.settings

import com.draroren.librarian.domain.audio.EqualizerSettings
import com.draroren.librarian.domain.backend.BackendConfig
import com.draroren.librarian.domain.model.PendingContribution
import com.draroren.librarian.domain.ui.PlayerUIConfiguration
import kotlinx.serialization.Serializable

/**
 * Application settings. Every field has a default, so AppSettings() is a complete set.
 */
@Serializable
data class AppSettings(
    // Appearance
    val themePreference: ThemePreference = ThemePreference.SYSTEM,
    val colorPalette: ColorPalette = ColorPalette.DEFAULT,
    val customColorPalettes: List<CustomColorPalette> = emptyList(),
    val activeCustomPaletteId: String? = null,
    val fontSizePreference: FontSizePreference = FontSizePreference.DEFAULT,
    val appFontOverride: String? = null,
    val titleFontOverride: String? = null,
    val largeFastScrollLetters: Boolean = false,
    val playerCustomization: PlayerCustomization = PlayerCustomization(),
    val playerUIConfiguration: PlayerUIConfiguration = PlayerUIConfiguration(),
    val widgetSettings: WidgetSettings = WidgetSettings(),
    val player2SkinId: String? = null,
    val playerBackgroundOverride: PlayerBackgroundOverride? = null,
    val skinChaosMode: ChaosMode = ChaosMode.OFF,
    val themeChaosMode: ChaosMode = ChaosMode.OFF,
    val skinVotes: List<SkinVote> = emptyList(),
    val themeVotes: List<ThemeVote> = emptyList(),
    val lastChaosSkinByBook: Map<String, String> = emptyMap(),
    val lastChaosThemeByBook: Map<String, String> = emptyMap(),
    val skinFilterSettings: SkinFilterSettings = SkinFilterSettings(),
    val userSkinRules: List<UserSkinRule> = emptyList(),
    val packagedSkinRuleOverrides: List<PackagedSkinRuleOverride> = emptyList(),
    val skinPlayerShowTimeRemaining: Boolean = false,
    val skinPlayerChapterTimeMode: Int = 0,
    val isDriveModeActive: Boolean = false,
    val driveModeIsBrightTheme: Boolean = false,
    val keepScreenOn: Boolean = false,

    // Notifications
    val enableNotifications: Boolean = true,
    val showInAppBadgeNotifications: Boolean = true,
    val badgeNotificationTimestamps: List<Long> = emptyList(),

    // Library and downloads
    val localLibraryPath: String = "",
    val wifiOnlyDownloads: Boolean = true,
    val autoDownloadNextInSeries: Boolean = false,
    val randomSeriesProgressionOnly: Boolean = true,
    val promptAutoContinueSeries: Boolean = false,
    val favoriteAutoAction: FavoriteAutoAction = FavoriteAutoAction.NONE,
    val preferInAppFileViewer: Boolean = true,
    val autoEnrichMetadata: Boolean = false,
    val fileBrowseMode: FileBrowseMode = FileBrowseMode.Flat,
    val lastFolderPath: String = "",
    val lastDirectory: String = "",
    val lastSearchQuery: String = "",
    val isLibraryGridView: Boolean = false,
    val lastLibraryFilter: String = "All",
    val librarySort: String = "",
    val librarySortDirection: String = "",
    val librarySearchQuery: String = "",
    val pinInProgressBooks: Boolean = true,
    val scrollPositions: Map<String, ScrollPosition> = emptyMap(),
    val viewModePreferences: Map<String, Boolean> = emptyMap(),
    val selectedTabPreferences: Map<String, String> = emptyMap(),
    val browseFilterStates: Map<String, String> = emptyMap(),
    val statisticsCollapsedSections: Set<String> = emptySet(),

    // Playback and audio
    val playbackSpeed: Float = 1.0f,
    val defaultPlaybackSpeed: Float = 1.0f,
    val skipSilences: Boolean = false,
    val autoSkipSilences: Boolean = false,
    val autoStartPlayback: Boolean = false,
    val autoResume: Boolean = true,
    val skipIntervalSeconds: Int = 30,
    val sleepTimerMinutes: Int = 30,
    val sleepTimerBubbleX: Float? = null,
    val sleepTimerBubbleY: Float? = null,
    val sleepTimerBubblePortraitX: Float? = null,
    val sleepTimerBubblePortraitY: Float? = null,
    val sleepTimerBubbleLandscapeX: Float? = null,
    val sleepTimerBubbleLandscapeY: Float? = null,
    val rewindOnResume: Boolean = false,
    val rewindRules: List<RewindRule> = defaultRewindRules,
    val rewindToSilence: Boolean = false,
    val voiceBoost: Int = 0,
    val equalizerSettings: EqualizerSettings = EqualizerSettings(),
    val pitchSemitones: Float = 0f,
    val jumpLockAutoLockAfterMs: Long = 0L,
    val keepMediaControlsAlive: Boolean = false,
    val handOffPausedMediaControls: Boolean? = null,
    val shakeSensitivity: ShakeSensitivity = ShakeSensitivity.MEDIUM,
    val shakeExtendMinutes: Int = 15,
    val shakeAction: ShakeAction = ShakeAction.SMART,
    val globalHeadsetConfig: HeadsetGestureConfig = HeadsetGestureConfig(),
    val knownBluetoothDevices: List<BluetoothDeviceSettings> = emptyList(),
    val voiceInputTrigger: VoiceInputTrigger = VoiceInputTrigger.LONG_PRESS,

    // Date and time
    val dateFormatPreference: DateFormatPreference = DateFormatPreference.AUTO,
    val timeFormatPreference: TimeFormatPreference = TimeFormatPreference.AUTO,
    val weekStartPreference: WeekStartPreference = WeekStartPreference.SUNDAY,

    // Account, backends and sync
    val apiUrl: String = "",
    val deviceName: String = "",
    val connectedBackends: List<BackendConfig> = emptyList(),
    val enableAlphaBackends: Boolean = false,
    val autoSync: Boolean = true,
    val syncEnabled: Boolean = true,
    val syncIntervalMinutes: Int = 15,
    val disabledDeviceIds: Set<String> = emptySet(),
    val lastSyncTimestamp: String = "",
    val lastEventSyncTimestamp: Long = 0L,
    val lastEventSyncTimestamps: Map<String, Long> = emptyMap(),
    val lastFavoriteCheckTimestamp: Long = 0L,
    val notesLastSyncTimestamp: Long = 0L,
    val localFolderSyncPath: String = "",
    val localFolderSyncPushCursor: Long = 0L,
    val localFolderSyncPullCursor: Long = 0L,
    val driveSyncEnabled: Boolean = false,
    val driveAccountEmail: String = "",
    val driveSyncPushCursor: Long = 0L,
    val driveSyncPullCursor: Long = 0L,
    val lightweightSyncPushCursors: Map<String, Long> = emptyMap(),
    val lightweightSyncPullCursors: Map<String, Long> = emptyMap(),
    val liteServerBannerDismissed: Boolean = false,
    val liteServerBannerSeenCompanionIds: Set<String> = emptySet(),
    val galleryToken: String = "",
    val gallerySubmissions: List<GallerySubmissionRecord> = emptyList(),
    val pendingContributions: List<PendingContribution> = emptyList(),
    val hasSeenFtue: Boolean = false,
    val hasTrackedInstall: Boolean = false,
) {
    // Gives a shared, ready-made instance reachable as AppSettings.Default, so callers need not
    // build a new default set at each use.
    companion object {
        /**
         * Built once from the no-argument constructor, so it equals AppSettings() field for field.
         * Data class equality compares the lists, sets and maps by content, so an empty list here
         * matches any other empty list. Calling copy on it returns a new object and leaves Default
         * unchanged.
         */
        val Default = AppSettings()
    }
}
