/*
 * Serializable request body that wraps QueueOrderItem entries under the JSON key queue_items, not
 * queueItems.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReorderQueueRequest(
    @SerialName("queue_items") val queueItems: List<QueueOrderItem>
)
