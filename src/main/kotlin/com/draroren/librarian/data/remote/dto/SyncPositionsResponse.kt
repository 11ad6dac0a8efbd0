/*
 * Serializable result of a position sync, holding synced items, conflicts and the server's
 * timestamp string.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing lists decode as empty, but a missing server_timestamp fails decoding because it has no
 * default.
 */
@Serializable
data class SyncPositionsResponse(
    val synced: List<SyncPositionItem> = emptyList(),
    val conflicts: List<PositionConflict> = emptyList(),
    @SerialName("server_timestamp") val serverTimestamp: String,
)
