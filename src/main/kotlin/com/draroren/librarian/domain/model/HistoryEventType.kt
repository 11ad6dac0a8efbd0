/*
 * Lists the kinds of playback history event, marked serializable so they can be stored within
 * serialized HistoryEventInfo records.
 */
package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

/**
 * History event types
 */
@Serializable
enum class HistoryEventType {
    PLAY,
    PAUSE,
    SEEK_SLIDER,
    SEEK_FORWARD,
    SEEK_BACKWARD,
    CHAPTER_JUMP,
    SLEEP_TIMER_START,
    SLEEP_TIMER_FADE_START,
    SLEEP_TIMER_PAUSE,
    SPEED_CHANGE,
    REMOTE_SYNC,
    SYNC_CONFLICT
}
