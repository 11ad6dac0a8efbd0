package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request payload for syncing listening events.
 *
 * @property events Listening events.
 * @property lastSyncTimestamp Timestamp of the last sync.
 * @property syncAfter Optional timestamp; omitted when null.
 */
@Serializable
data class SyncEventsRequest(
    @SerialName("events")
    val events: List<ListeningEventDto>,
    @SerialName("lastSyncTimestamp")
    val lastSyncTimestamp: Long,
    @SerialName("syncAfter")
    val syncAfter: Long? = null,
)
