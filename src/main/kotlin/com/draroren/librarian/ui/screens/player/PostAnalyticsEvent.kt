/*
 * Sends a client event, stamped with the current platform time, to the remote repository in the
 * view model's scope without waiting for it.
 */
package com.draroren.librarian.ui.screens.player

import androidx.lifecycle.viewModelScope

import com.draroren.librarian.data.remote.dto.ClientEventDto
import com.draroren.librarian.util.PlatformTime

import io.github.aakira.napier.Napier

import kotlinx.coroutines.launch

private fun PlayerViewModel.sendAnalyticsEvent(
    eventType: String,
    metadata: Map<String, String>
) {
    viewModelScope.launch {
        try {
            val event = ClientEventDto(
                eventType = eventType,
                timestamp = PlatformTime.currentTimeMillis(),
                metadata = metadata
            )
            remoteBookRepository.sendClientEvent(event)
        } catch (e: Exception) {
            // Send failures are logged by event type only and never reach the caller.
            Napier.w("Failed to send analytics event $eventType", tag = "PlayerVM")
        }
    }
}
