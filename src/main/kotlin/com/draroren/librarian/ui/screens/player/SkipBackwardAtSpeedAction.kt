/*
 * Asks the audio player to skip backward by skipAmountMs and, only when that result succeeds,
 * records a SEEK_BACKWARD history event; on failure the error is logged and no event is added.
 */
package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.model.HistoryEventType

import io.github.aakira.napier.Napier

internal suspend fun PlayerViewModel.skipBackwardAtSpeedAction(
    skipAmountMs: Long,
    oldPos: Long,
    newPos: Long,
    skipSeconds: Int,
    adjustedSkipSeconds: Int,
    currentSpeed: Float
) {
    audioPlayer.skipBackward(skipAmountMs).apply {
        onSuccess {
            // The event position is the caller's precomputed newPos rather than a fresh player
            // reading, and every metadata value is stored as a string.
            addHistoryEvent(
                eventType = HistoryEventType.SEEK_BACKWARD,
                metadata = mapOf(
                    "type" to "skip",
                    "from_position" to oldPos.toString(),
                    "to_position" to newPos.toString(),
                    "seconds" to skipSeconds.toString(),
                    "adjustedSeconds" to adjustedSkipSeconds.toString(),
                    "speed" to currentSpeed.toString()
                ),
                overridePosition = newPos
            )
        }
        onFailure { Napier.e("Skip backward failed: $it", tag = "PlayerViewModel") }
    }
}
