/*
 * Serializable wrapper that decodes the JSON "queue" array into a list of QueueItemDto.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QueueResponse(@SerialName("queue") val queue: List<QueueItemDto>)
