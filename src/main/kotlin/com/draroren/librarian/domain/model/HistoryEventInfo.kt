package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

/**
 * Individual history event info
 */
@Serializable
data class HistoryEventInfo(
    val id: String,
    val timestamp: Long,
    val positionMs: Long,
    val eventType: HistoryEventType,
    val metadata: Map<String, String> = emptyMap(),
    val isBrief: Boolean = false
)
