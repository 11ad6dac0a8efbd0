/*
 * Holds app settings for the UI by mirroring `SettingsManager`'s settings flow into a `StateFlow`
 * and forwarding each user change to the manager in a `viewModelScope` coroutine. The UI therefore
 * sees a change only after the manager's flow emits it. The one exception is `toggleDeviceSync`,
 * which also writes the local flow directly. A few changes also queue default-settings events on
 * the optional `EventSyncManager`, or fire analytics through a `BookRepository` looked up from
 * Koin. Two further flows carry the lightweight folder-sync status and event-history counts, each
 * filled on demand by its own loader.
 */
package com.draroren.librarian.domain.settings

import com.draroren.librarian.data.repository.BookRepository
import com.draroren.librarian.domain.audio.EqualizerSettings
import com.draroren.librarian.domain.download.DownloadManager
import com.draroren.librarian.domain.player.PlayerStateManager
import com.draroren.librarian.domain.repository.EventRepository
import com.draroren.librarian.domain.sync.EventSyncManager
import com.draroren.librarian.domain.ui.PlayerUIConfiguration
import com.draroren.librarian.util.UserErrors
import com.draroren.librarian.util.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * ViewModel for managing app settings and preferences
 */
class SettingsViewModel(
    private val settingsManager: SettingsManager
) : ViewModel(), KoinComponent {
    /**
     * Snapshot of event-history counts for display. All counts default to zero and `hasLoadedOnce`
     * to false, so the UI can tell "not loaded yet" from a real all-zero history. Only a
     * successful `loadHistoryDiagnostics` run sets the flag to true.
     */
    data class HistoryDiagnostics(
        val totalEvents: Long = 0L,
        val syncedEvents: Long = 0L,
        val pendingEvents: Long = 0L,
        val failedEvents: Long = 0L,
        val orphanedSessions: Long = 0L,
        val hasLoadedOnce: Boolean = false
    )
    
    /**
     * Koin's `inject()` resolves lazily on first access, and a missing definition throws at that
     * point rather than at construction. `playerStateManager` is read only in `clearAllData`.
     */
    private val playerStateManager: PlayerStateManager by inject()
    private val downloadManager: DownloadManager by inject()

    /**
     * Unlike the injected fields, a failed lookup becomes null instead of throwing. Callers use
     * `?.`, so sync-related calls silently do nothing without a manager. Kotlin's `lazy` caches
     * the null too, so the lookup is attempted once per instance.
     */
    private val eventSyncManager: EventSyncManager? by lazy {
        try {
            getKoin().get<EventSyncManager>()
        } catch (_: Exception) { null }
    }

    /**
     * Same lazy, null-on-failure lookup. A null repository makes `loadHistoryDiagnostics` return
     * without touching `historyDiagnostics`.
     */
    private val eventRepository: EventRepository? by lazy {
        try {
            getKoin().get<EventRepository>()
        } catch (_: Exception) { null }
    }
    
    /**
     * Writable outside the class (`internal`) as well as by `toggleDeviceSync` here. Each emission
     * from the manager replaces whatever value was written last.
     */
    internal val _settings = MutableStateFlow(AppSettings())
    val settings: StateFlow<AppSettings> = _settings.asStateFlow()

    private val _historyDiagnostics = MutableStateFlow(HistoryDiagnostics())
    val historyDiagnostics: StateFlow<HistoryDiagnostics> = _historyDiagnostics.asStateFlow()
    
    /**
     * Until the manager's flow emits, observers see the `AppSettings()` defaults. `collectLatest`
     * copies every emitted value, so the field always ends up equal to the manager's latest
     * settings.
     */
    init {
        viewModelScope.launch {
            settingsManager.settings.collectLatest { newSettings ->
                _settings.value = newSettings
            }
        }
    }
    
    /**
     * Every `update*` method returns at once and does its work in a coroutine. Here analytics is
     * sent only after the manager's update finishes; if that update throws, the coroutine fails
     * and no event is sent.
     */
    fun updateThemePreference(theme: ThemePreference) {
        viewModelScope.launch {
            settingsManager.updateThemePreference(theme)
            sendAnalyticsEvent("THEME_PREFERENCE_CHANGED", mapOf("theme" to theme.name))
        }
    }

    fun updateDateFormatPreference(preference: DateFormatPreference) {
        viewModelScope.launch {
            settingsManager.updateDateFormatPreference(preference)
        }
    }

    fun updateTimeFormatPreference(preference: TimeFormatPreference) {
        viewModelScope.launch {
            settingsManager.updateTimeFormatPreference(preference)
        }
    }

    fun updateWeekStartPreference(preference: WeekStartPreference) {
        viewModelScope.launch {
            settingsManager.updateWeekStartPreference(preference)
        }
    }
    
    fun updateLargeFastScrollLetters(enabled: Boolean) {
        viewModelScope.launch {
            settingsManager.updateLargeFastScrollLetters(enabled)
        }
    }
    
    fun updateFontSizePreference(preference: FontSizePreference) {
        viewModelScope.launch {
            settingsManager.updateFontSizePreference(preference)
        }
    }
    
    fun updateNotificationsEnabled(enabled: Boolean) {
        viewModelScope.launch {
            settingsManager.updateNotificationsEnabled(enabled)
        }
    }

    fun updateAutoSync(enabled: Boolean) {
        viewModelScope.launch {
            settingsManager.updateAutoSync(enabled)
        }
    }

    fun updateAlphaBackendsEnabled(enabled: Boolean) {
        viewModelScope.launch {
            settingsManager.updateAlphaBackendsEnabled(enabled)
        }
    }
    
    fun updateContentPath(path: String) {
        viewModelScope.launch {
            settingsManager.updateContentPath(path)
        }
    }
    
    fun updateWifiOnlyDownloads(enabled: Boolean) {
        viewModelScope.launch {
            settingsManager.updateWifiOnlyDownloads(enabled)
        }
    }

    fun updatePreferInAppFileViewer(enabled: Boolean) {
        viewModelScope.launch {
            settingsManager.updatePreferInAppFileViewer(enabled)
        }
    }
    
    fun updateSleepTimerMinutes(minutes: Int) {
        viewModelScope.launch {
            settingsManager.updateSleepTimerMinutes(minutes)
        }
    }
    
    fun updateSkipSilences(enabled: Boolean) {
        viewModelScope.launch {
            settingsManager.updateSkipSilences(enabled)
        }
    }
    
    fun updatePlaybackSpeed(speed: Float) {
        viewModelScope.launch {
            settingsManager.updatePlaybackSpeed(speed)
        }
    }

    /**
     * Persists the speed first, then queues a default-settings event that names only the speed
     * argument. With no `EventSyncManager` the change stays local.
     */
    fun updateDefaultPlaybackSpeed(speed: Float) {
        viewModelScope.launch {
            settingsManager.updateDefaultPlaybackSpeed(speed)
            eventSyncManager?.queueDefaultSettingsChanged(defaultPlaybackSpeed = speed)
        }
    }
    
    fun updateAutoSkipSilences(enabled: Boolean) {
        viewModelScope.launch {
            settingsManager.updateAutoSkipSilences(enabled)
        }
    }
    
    fun updateColorPalette(palette: ColorPalette) {
        viewModelScope.launch {
            settingsManager.updateColorPalette(palette)
            sendAnalyticsEvent("COLOR_PALETTE_CHANGED", mapOf("palette" to palette.name))
        }
    }
    
    fun updatePlayerCustomization(customization: PlayerCustomization) {
        viewModelScope.launch {
            settingsManager.updatePlayerCustomization(customization)
        }
    }
    
    fun updatePlayerUIConfiguration(configuration: PlayerUIConfiguration) {
        viewModelScope.launch {
            settingsManager.updatePlayerUIConfiguration(configuration)
        }
    }
    
    fun updateWidgetSettings(widgetSettings: WidgetSettings) {
        viewModelScope.launch {
            settingsManager.updateWidgetSettings(widgetSettings)
        }
    }
    
    fun updateLibraryGridView(isGridView: Boolean) {
        viewModelScope.launch {
            settingsManager.updateLibraryGridView(isGridView)
        }
    }
    
    /**
     * Unlike the speed, voice-boost and equalizer setters, resetting queues no default-settings
     * events.
     */
    fun resetToDefaults() {
        viewModelScope.launch {
            settingsManager.resetToDefaults()
        }
    }
    
    fun saveCustomColorPalette(palette: CustomColorPalette) {
        viewModelScope.launch {
            settingsManager.saveCustomColorPalette(palette)
        }
    }
    
    fun updateActiveCustomPalette(paletteId: String) {
        viewModelScope.launch {
            settingsManager.updateActiveCustomPalette(paletteId)
        }
    }
    
    fun deleteCustomColorPalette(paletteId: String) {
        viewModelScope.launch {
            settingsManager.deleteCustomColorPalette(paletteId)
        }
    }

    fun updateRewindOnResume(enabled: Boolean) {
        viewModelScope.launch {
            settingsManager.updateRewindOnResume(enabled)
        }
    }

    fun updateRewindRules(rules: List<RewindRule>) {
        viewModelScope.launch {
            settingsManager.updateRewindRules(rules)
        }
    }

    fun updateRewindToSilence(enabled: Boolean) {
        viewModelScope.launch {
            settingsManager.updateRewindToSilence(enabled)
        }
    }

    fun updateAutoStartPlayback(enabled: Boolean) {
        viewModelScope.launch {
            settingsManager.updateAutoStartPlayback(enabled)
        }
    }

    fun updateHandOffPausedMediaControls(enabled: Boolean) {
        viewModelScope.launch {
            settingsManager.updateHandOffPausedMediaControls(enabled)
        }
    }

    fun updateAutoDownloadNextInSeries(enabled: Boolean) {
        viewModelScope.launch {
            settingsManager.updateAutoDownloadNextInSeries(enabled)
        }
    }

    fun updateRandomSeriesProgressionOnly(enabled: Boolean) {
        viewModelScope.launch {
            settingsManager.updateRandomSeriesProgressionOnly(enabled)
        }
    }

    fun updatePromptAutoContinueSeries(enabled: Boolean) {
        viewModelScope.launch {
            settingsManager.updatePromptAutoContinueSeries(enabled)
        }
    }

    fun updateDeviceName(name: String) {
        viewModelScope.launch {
            settingsManager.updateDeviceName(name)
        }
    }

    fun updateSyncIntervalMinutes(minutes: Int) {
        viewModelScope.launch {
            settingsManager.updateSyncIntervalMinutes(minutes)
        }
    }

    /**
     * Works on a copy of the disabled-device set. Enabling removes the id and disabling adds it; a
     * set makes repeats harmless. Example: starting from {"a"}, `toggleDeviceSync("b", false)`
     * gives {"a","b"}, then `toggleDeviceSync("a", true)` gives {"b"}. The set is read inside the
     * coroutine, so rapid toggles each start from the latest value.
     */
    fun toggleDeviceSync(deviceId: String, enabled: Boolean) {
        viewModelScope.launch {
            val current = _settings.value.disabledDeviceIds.toMutableSet()
            if (enabled) current.remove(deviceId) else current.add(deviceId)
            // Writes the local flow before persisting, so the UI reflects the toggle at once. The
            // manager's later emission then replaces it.
            _settings.value = _settings.value.copy(disabledDeviceIds = current)
            settingsManager.updateDisabledDeviceIds(current)
        }
    }

    fun updateShowInAppBadgeNotifications(show: Boolean) {
        viewModelScope.launch {
            settingsManager.updateShowInAppBadgeNotifications(show)
        }
    }

    fun updatePauseOnNotification(enabled: Boolean) {
        viewModelScope.launch {
            settingsManager.updatePauseOnNotification(enabled)
        }
    }

    fun updateShakeToExtendEnabled(enabled: Boolean) {
        viewModelScope.launch {
            settingsManager.updateShakeToExtendEnabled(enabled)
        }
    }

    fun updateShakeSensitivity(sensitivity: ShakeSensitivity) {
        viewModelScope.launch {
            settingsManager.updateShakeSensitivity(sensitivity)
        }
    }

    fun updateShakeExtendMinutes(minutes: Int) {
        viewModelScope.launch {
            settingsManager.updateShakeExtendMinutes(minutes)
        }
    }

    fun updateShakeAction(action: ShakeAction) {
        viewModelScope.launch {
            settingsManager.updateShakeAction(action)
        }
    }

    fun updateGlobalHeadsetConfig(config: HeadsetGestureConfig) {
        viewModelScope.launch {
            settingsManager.updateGlobalHeadsetConfig(config)
        }
    }
    
    fun updateBluetoothDeviceSettings(settings: BluetoothDeviceSettings) {
        viewModelScope.launch {
            settingsManager.updateBluetoothDeviceSettings(settings)
        }
    }
    
    /**
     * Queues the same kind of default-settings event as `updateDefaultPlaybackSpeed`, carrying
     * only the boost value.
     */
    fun updateVoiceBoost(boostDb: Int) {
        viewModelScope.launch {
            settingsManager.updateVoiceBoost(boostDb)
            eventSyncManager?.queueDefaultSettingsChanged(defaultVoiceBoost = boostDb)
        }
    }

    fun updateEqualizerSettings(settings: EqualizerSettings) {
        viewModelScope.launch {
            settingsManager.updateEqualizerSettings(settings)
            eventSyncManager?.queueDefaultSettingsChanged(defaultEqualizerSettings = settings)
        }
    }
    
    /**
     * Steps run in order inside one `try`. If clearing the last played book throws, settings are
     * not reset and no analytics is sent. Any exception is swallowed, so the caller gets no
     * failure signal.
     */
    fun clearAllData() {
        viewModelScope.launch {
            try {
                // Clear player state
                playerStateManager.clearLastPlayedBook()
                
                // Reset settings to defaults
                settingsManager.resetToDefaults()
                
                sendAnalyticsEvent("CLEAR_ALL_DATA")
            } catch (e: Exception) {
            }
        }
    }

    fun updateLocalFolderSyncPath(path: String) {
        viewModelScope.launch {
            settingsManager.updateLocalFolderSyncPath(path)
        }
    }

    fun updateDriveSyncEnabled(enabled: Boolean) {
        viewModelScope.launch {
            settingsManager.updateDriveSyncEnabled(enabled)
        }
    }

    fun updateDriveAccountEmail(email: String) {
        viewModelScope.launch {
            settingsManager.updateDriveAccountEmail(email)
        }
    }

    fun updateJumpLockAutoLockAfterMs(ms: Long) {
        viewModelScope.launch {
            settingsManager.updateJumpLockAutoLockAfterMs(ms)
        }
    }

    fun updateFavoriteAutoAction(action: FavoriteAutoAction) {
        viewModelScope.launch {
            settingsManager.updateFavoriteAutoAction(action)
        }
    }

    fun updateAutoEnrichMetadata(enabled: Boolean) {
        viewModelScope.launch {
            settingsManager.updateAutoEnrichMetadata(enabled)
        }
    }

    /**
     * Idle appears only before the first sync request. After that, the state stays at the last
     * Done or Error until the next sync. ([LightweightSyncUiState] is the package's one state
     * class, the one the Drive sync section shows.)
     *
     * Declared after the `init` block. Kotlin runs initializers in declaration order, but `init`
     * only launches a coroutine, so this is assigned before any sync call can use it.
     */
    private val _lightweightSyncState = MutableStateFlow<LightweightSyncUiState>(LightweightSyncUiState.Idle)
    /**
     * Read-only view of the folder-sync status for the UI.
     */
    val lightweightSyncState: StateFlow<LightweightSyncUiState> = _lightweightSyncState.asStateFlow()

    /**
     * Sets `Syncing` before the call, so the UI shows progress at once. If `eventSyncManager` is
     * null, the report is null, `err` is null and the state becomes `Done` without any sync. A
     * thrown exception becomes an `Error` carrying `UserErrors.message(e)`.
     */
    fun syncLocalFolderNow() {
        viewModelScope.launch {
            _lightweightSyncState.value = LightweightSyncUiState.Syncing
            try {
                val report = eventSyncManager?.performLightweightSync(true)
                // The first reported error, if any, becomes the UI error
                val err = report?.errors?.firstOrNull()
                _lightweightSyncState.value = if (err != null) {
                    LightweightSyncUiState.Error(err)
                } else {
                    LightweightSyncUiState.Done
                }
            } catch (e: Exception) {
                _lightweightSyncState.value = LightweightSyncUiState.Error(UserErrors.message(e))
            }
        }
    }

    /**
     * Queries event statistics, then the orphaned-session count, and publishes both together in
     * one new value with `hasLoadedOnce = true`. If either query throws, the exception is
     * swallowed and the previous diagnostics, possibly still the defaults, stay as they are.
     */
    fun loadHistoryDiagnostics() {
        viewModelScope.launch {
            try {
                val repo = eventRepository ?: return@launch
                val stats = repo.getEventStats()
                val orphaned = repo.countOrphanedSessions()
                // The repository's synced, pending and failed counts map onto the same-meaning
                // diagnostics fields. Orphaned sessions come from the separate count query above.
                _historyDiagnostics.value = HistoryDiagnostics(
                    totalEvents = stats.totalEvents,
                    syncedEvents = stats.syncedCount,
                    pendingEvents = stats.pendingCount,
                    failedEvents = stats.failedCount,
                    orphanedSessions = orphaned,
                    hasLoadedOnce = true
                )
            } catch (_: Exception) {}
        }
    }

    /**
     * Resolves `BookRepository` from Koin on every call. If resolution throws, the event is
     * dropped silently. Sending happens in its own coroutine, so the calling coroutine does not
     * wait for it; the sender object is invoked directly as a function. `metadata` defaults to an
     * empty map, as in `clearAllData`.
     */
    private fun sendAnalyticsEvent(eventType: String, metadata: Map<String, String> = emptyMap()) {
        try {
            val remoteRepo = getKoin().get<BookRepository>()
            viewModelScope.launch {
                AnalyticsEventSender(eventType, metadata, remoteRepo)()
            }
        } catch (e: Exception) {
        }
    }
}
