package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

/**
 * History event for listening journey tracking.
 */
@Serializable
data class HistoryEvent(
    /** Unique identifier for this event instance */
    val id: String,
    
    /** ID of the book this event relates to */
    val bookId: Int,
    
    /** When this event occurred */
    val timestamp: Long,
    
    /** Position in the track when event occurred (milliseconds) */
    val positionMs: Long,
    
    /** Type of event that occurred */
    val eventType: HistoryEventType,
    
    /** Additional metadata specific to the event type */
    val metadata: Map<String, String> = emptyMap(),
) {
    /**
     * Display symbol for this event type with an optional source suffix.
     */
    val eventSymbol: String
        get() {
            // This when has no else branch, so every new HistoryEventType must get a symbol here
            // before the getter compiles.
            val baseSymbol = when (eventType) {
                HistoryEventType.PLAY -> "▶️"
                HistoryEventType.PAUSE -> "⏸️"
                HistoryEventType.SEEK_SLIDER -> "🎚️"
                HistoryEventType.SEEK_FORWARD -> "⏩"
                HistoryEventType.SEEK_BACKWARD -> "⏪"
                HistoryEventType.CHAPTER_JUMP -> "📖"
                HistoryEventType.SLEEP_TIMER_START -> "😴"
                HistoryEventType.SLEEP_TIMER_FADE_START -> "🌙"
                HistoryEventType.SLEEP_TIMER_PAUSE -> "⏰"
                HistoryEventType.SPEED_CHANGE -> "⚡"
                HistoryEventType.REMOTE_SYNC -> "🔄"
                HistoryEventType.SYNC_CONFLICT -> "⚠️"
            }

            // The match is exact and case-sensitive. A missing or unrecognised source yields the
            // bare symbol, and PLAY from "WIDGET" yields "▶️📱".
            return when (metadata["source"]) {
                "WIDGET" -> "$baseSymbol📱"
                "MEDIA_CONTROLS" -> "$baseSymbol🎛️"
                "BLUETOOTH" -> "$baseSymbol🎧"
                else -> baseSymbol
            }
        }
}
