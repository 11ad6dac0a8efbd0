/*
 * Serializable client event with a type sent under the JSON key event_type, a Long timestamp and
 * optional string-to-string metadata that defaults to null.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClientEventDto(
    @SerialName("event_type")
    val eventType: String,
    val timestamp: Long,
    val metadata: Map<String, String>? = null,
)
