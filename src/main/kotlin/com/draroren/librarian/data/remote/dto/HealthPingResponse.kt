/*
 * Decodes a status string and a numeric timestamp; neither field has a default, so decoding JSON
 * that lacks either fails.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HealthPingResponse(
    @SerialName("status")
    val status: String,
    @SerialName("timestamp")
    val timestamp: Long
)
