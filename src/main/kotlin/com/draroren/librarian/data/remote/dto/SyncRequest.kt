/*
 * Bundles a list of SyncProgressItem entries with a client timestamp string into one serializable
 * payload.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncRequest(
    @SerialName("clientTimestamp")
    val clientTimestamp: String,
    @SerialName("progress")
    val progress: List<SyncProgressItem>
)
