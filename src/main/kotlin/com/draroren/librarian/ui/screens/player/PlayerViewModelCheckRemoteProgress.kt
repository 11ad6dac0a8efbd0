/*
 * Compares a book's saved position with the newest playback event that
 * findLatestServerRemotePlaybackEvent returns, then seeks, raises a conflict prompt, or does
 * nothing. EventRepository and DeviceIdProvider are looked up from Koin on each call, and the
 * check quietly stops if either cannot be resolved. A remote event counts only if it is newer than
 * this device's latest playback event. For other failures, the outer catch logs a warning and does
 * not rethrow.
 */
package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.repository.EventRepository
import com.draroren.librarian.util.DeviceIdProvider

import io.github.aakira.napier.Napier

import kotlin.math.abs

import kotlinx.coroutines.flow.update

import org.koin.mp.KoinPlatform

/**
 * Checks remote (server) progress; if it differs, sets a conflict for the user to choose.
 */
internal suspend fun PlayerViewModel.checkRemoteProgressImpl(book: Book) {
    try {
        val eventRepo = try {
            KoinPlatform.getKoin().get<EventRepository>()
        } catch (e: Exception) {
            return
        }
        val deviceIdProvider = try {
            KoinPlatform.getKoin().get<DeviceIdProvider>()
        } catch (e: Exception) {
            return
        }
        val localDeviceId = deviceIdProvider.getDeviceId()

        val events = eventRepo.getEventsForBook(book.id)
        val lastRemoteEvent = findLatestServerRemotePlaybackEvent(events, localDeviceId)
            ?: return
        val localPositionMs = book.positionMs
        val remotePositionMs = lastRemoteEvent.positionMs
        val localLatestEvent = events
            .filter { it.deviceId == localDeviceId && it.eventType in PLAYBACK_EVENTS }
            .maxByOrNull { it.timestampMs }
        // With no local playback event the baseline is 0, so any remote event with a positive
        // timestamp passes the next check.
        val localLatestTimestamp = localLatestEvent?.timestampMs ?: 0L
        // Ties favour local: remote 5000 against local 5000 returns with no action.
        if (lastRemoteEvent.timestampMs <= localLatestTimestamp) {
            return
        }

        // Auto-sync if local position is 0 (fresh book) and remote has progress
        if (localPositionMs == 0L && remotePositionMs > 0L) {
            Napier.i("Auto-syncing fresh book to remote position: ${remotePositionMs}ms", tag = "PlayerVM")
            audioPlayer.seekTo(remotePositionMs)
            return
        }

        val diff = abs(remotePositionMs - localPositionMs)
        // Gaps up to 30 seconds are ignored: local 100000 and remote 125000 differ by 25000, so no
        // prompt is shown, while remote 140000 differs by 40000 and sets the conflict fields.
        if (diff <= 30_000L) return

        _uiState.update { state ->
            state.copy(
                showProgressConflictPrompt = true,
                remoteProgressPosition = remotePositionMs,
                localProgressPosition = localPositionMs,
                remoteProgressTimestamp = lastRemoteEvent.timestampMs,
                remoteDeviceId = lastRemoteEvent.deviceId
            )
        }
    } catch (e: Exception) {
        Napier.w("Failed to check remote progress from events: ${e.message}", tag = "PlayerVM")
    }
}
