package com.draroren.librarian.domain.backend

import com.draroren.librarian.domain.settings.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * True for backend types other than a full AB-Librarian server or an
 * AB-Librarian Lite instance.
 */
internal fun BackendType.isCompanionType(): Boolean =
    this != BackendType.DRAROREN_SERVER && this != BackendType.DRAROREN_LITE

/**
 * Decides whether the Lite server banner is shown, based on which companion
 * backends are connected and on the persisted dismissal state and set of
 * companion backend IDs already seen.
 *
 * The banner is shown while at least one companion backend is connected and
 * no Lite backend is connected, unless it was dismissed and no new companion
 * has appeared since. A newly connected companion resets the dismissal.
 */
class LiteServerBannerController(
    connectedBackends: StateFlow<List<BackendSource>>,
    private val settingsManager: SettingsManager,
    private val isLiteGraduated: () -> Boolean,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {

    constructor(
        backendManager: BackendManager,
        settingsManager: SettingsManager,
        isLiteGraduated: () -> Boolean,
        scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    ) : this(backendManager.connectedBackends, settingsManager, isLiteGraduated, scope)

    private val _showBanner = MutableStateFlow(false)
    val showBanner: StateFlow<Boolean> = _showBanner.asStateFlow()

    init {
        combine(
            // Pairs every backend with its current connection state.
            connectedBackends.flatMapLatest { backends ->
                if (backends.isEmpty()) {
                    // combine over an empty list of flows emits nothing, so without this branch
                    // removing every backend would leave the banner stale.
                    flowOf(emptyList<Pair<BackendSource, Boolean>>())
                } else {
                    combine(backends.map { it.isConnected }) { states -> backends.zip(states.toList()) }
                }
            },
            settingsManager.settings,
        ) { sourceStates, settings -> sourceStates to settings }
            .onEach { (sourceStates, settings) ->
                if (!isLiteGraduated()) {
                    // Settings are not written here, so companions connected before graduation
                    // still count as new afterwards.
                    _showBanner.value = false
                    return@onEach
                }

                val connectedCompanionIds = sourceStates
                    .filter { (source, connected) -> connected && source.type.isCompanionType() }
                    .map { it.first.id }
                    .toSet()
                val anyLite = sourceStates.any { (source, connected) -> connected && source.type == BackendType.DRAROREN_LITE }

                // Companions connected now that were not seen before.
                val newCompanions = connectedCompanionIds - settings.liteServerBannerSeenCompanionIds
                // A dismissal holds only while every connected companion was already seen. For
                // example, seen {a} and connected {a, b} gives new {b}, so the banner shows again.
                val dismissed = newCompanions.isEmpty() && settings.liteServerBannerDismissed
                _showBanner.value = !dismissed && connectedCompanionIds.isNotEmpty() && !anyLite
                // A new companion clears an earlier dismissal.
                if (newCompanions.isNotEmpty() && settings.liteServerBannerDismissed) {
                    settingsManager.updateLiteServerBannerDismissed(false)
                }

                // The seen set is replaced by the currently connected set, not merged with it, so
                // a companion that disconnects and later reconnects counts as new and clears a
                // dismissal. Writing only on change avoids rewriting settings on every emission.
                if (connectedCompanionIds != settings.liteServerBannerSeenCompanionIds) {
                    settingsManager.updateLiteServerBannerSeenCompanionIds(connectedCompanionIds)
                }
            }
            .launchIn(scope)
    }

    fun dismiss() {
        // Hidden at once, before the persisted dismissal is written.
        _showBanner.value = false
        scope.launch {
            settingsManager.updateLiteServerBannerDismissed(true)
        }
    }
}
