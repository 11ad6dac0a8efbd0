package com.draroren.librarian.domain.sync

import com.draroren.librarian.domain.model.BookStats
import com.draroren.librarian.domain.model.ListeningEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Lightweight sync payload: events and book stats exported by one device.
@Serializable
data class LightweightSyncFile(
    @SerialName("format_version")
    val formatVersion: Int = 2,
    @SerialName("device_id")
    val deviceId: String,
    @SerialName("exported_at_ms")
    val exportedAtMs: Long,
    val events: List<ListeningEvent> = emptyList(),
    @SerialName("book_stats")
    val bookStats: List<BookStats> = emptyList(),
)
