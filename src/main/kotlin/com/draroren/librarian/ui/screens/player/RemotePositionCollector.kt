package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.sync.DevicePosition
import com.draroren.librarian.util.UserDateTimeFormatter
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlin.math.abs

internal class RemotePositionCollector(
    private val viewModel: PlayerViewModel
) : FlowCollector<DevicePosition> {
    override suspend fun emit(remotePos: DevicePosition) {
        // Ignore positions for any book other than the one currently loaded
        val currentBook = viewModel._uiState.value.lastLoadedBook ?: return
        if (remotePos.bookId != currentBook.id) return

        // Filter out our own position from server
        val localDeviceId = viewModel.deviceIdProvider?.getDeviceId()
        // With no device id available, no remote position is treated as our own.
        if (localDeviceId != null && remotePos.deviceId == localDeviceId) return

        // Only sync if the remote device has played this book
        if (!viewModel.hasDevicePlayedBook(currentBook.id, remotePos.deviceId)) return

        // Compared against playback's current total position, not any earlier saved value.
        val localMs = viewModel._uiState.value.playbackInfo.totalBookPositionMs
        // Absolute gap in ms. For example, local 120_000 and remote 30_000 give 90_000, which is
        // past the one-minute threshold.
        val diff = abs(remotePos.positionMs - localMs)

        // A zero local position counts as never started, so it seeks straight to the remote
        // position. A zero remote position never triggers this seek.
        if (localMs == 0L && remotePos.positionMs > 0L) {
            // Fresh book — auto-sync silently (no banner needed)
            viewModel.audioPlayer.seekTo(remotePos.positionMs)
            Napier.i("Auto-synced fresh book to remote position", tag = "PlayerVM")
        } else if (diff > 60_000) {
            // Existing book far from the remote position — offer the remote position to the user
            viewModel._uiState.update {
                it.copy(
                    showProgressConflictPrompt = true,
                    remoteProgressPosition = remotePos.positionMs,
                    localProgressPosition = localMs,
                    remoteProgressTimestamp = UserDateTimeFormatter.parseTimestampToEpochMs(remotePos.updatedAt),
                    remoteDeviceName = remotePos.deviceName,
                    remoteDeviceId = remotePos.deviceId
                )
            }
        }
    }
}
