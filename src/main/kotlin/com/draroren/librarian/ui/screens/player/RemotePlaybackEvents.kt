/*
 * Finds the newest playback-related listening event that the server reports for another device.
 */
@file:JvmName("PlayerViewModelKt")

package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.model.EventOrigin
import com.draroren.librarian.domain.model.EventType
import com.draroren.librarian.domain.model.ListeningEvent

val PLAYBACK_EVENTS: Set<EventType> =
    setOf(
        EventType.PLAY_START,
        EventType.PLAY_RESUME,
        EventType.PLAY_PAUSE,
        EventType.PLAY_STOP,
        EventType.SESSION_START,
        EventType.SESSION_END,
        EventType.BOOK_FINISH,
    )

fun findLatestServerRemotePlaybackEvent(
    events: List<ListeningEvent>,
    localDeviceId: String,
): ListeningEvent? =
    events.filter {
        // A remote-marked event from this device is excluded. Equal timestamps keep the earliest
        // in list order, and the result is null when nothing qualifies.
        it.origin == EventOrigin.REMOTE && it.deviceId != localDeviceId && it.eventType in PLAYBACK_EVENTS
    }.maxByOrNull { it.timestampMs }
