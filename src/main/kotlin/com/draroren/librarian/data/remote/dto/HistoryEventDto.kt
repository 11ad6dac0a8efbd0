/*
 * Holds one book history event for kotlinx.serialization, mapping snake_case JSON keys to
 * camelCase properties.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The three nullable fields default to null, so JSON input may omit them.
 */
@Serializable
data class HistoryEventDto(
    val id: String,
    @SerialName("book_id") val bookId: Int,
    val timestamp: Long,
    @SerialName("event_type") val eventType: String,
    @SerialName("position_ms") val positionMs: Long,
    val metadata: Map<String, String>? = null,
    @SerialName("duration_ms") val durationMs: Long? = null,
    @SerialName("device_id") val deviceId: String? = null
)
