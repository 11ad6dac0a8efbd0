/*
 * Keeps one connect link waiting for confirmation: a new request replaces any earlier one,
 * confirming hands it to the settings manager, and clearing drops it without applying it.
 */
package com.draroren.librarian.domain.backend

import com.draroren.librarian.domain.settings.SettingsManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Holds a requested connect link until it is confirmed and applied to the settings, or cleared. */
class ConnectLinkGate(private val settingsManager: SettingsManager) {
    private val _pendingConnectLink = MutableStateFlow<BackendConnectLink?>(null)
    val pendingConnectLink = _pendingConnectLink.asStateFlow()

    fun requestConnect(link: BackendConnectLink) {
        _pendingConnectLink.value = link
    }

    suspend fun confirmPendingConnectLink() {
        val pending = _pendingConnectLink.value ?: return
        // The link is cleared before the suspending apply, so a repeated confirm while the apply
        // runs does not apply the same link again.
        _pendingConnectLink.value = null
        settingsManager.applyBackendConnectLink(pending)
    }

    fun clearPendingConnectLink() {
        _pendingConnectLink.value = null
    }
}
