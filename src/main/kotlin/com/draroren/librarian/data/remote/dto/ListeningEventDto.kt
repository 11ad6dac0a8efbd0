package com.draroren.librarian.data.remote.dto

import com.draroren.librarian.domain.model.EventMetadata
import com.draroren.librarian.domain.model.EventType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Data Transfer Object for listening events from the backend API.
 */
@Serializable
data class ListeningEventDto(
    @SerialName("id") val id: String,
    @SerialName("bookId") val bookId: Int = 0,
    @SerialName("bookPath") val bookPath: String? = null,
    @SerialName("bookTitle") val bookTitle: String? = null,
    @SerialName("bookAuthor") val bookAuthor: String? = null,
    @SerialName("eventType") val eventType: EventType,
    @SerialName("timestampMs") val timestampMs: Long,
    @SerialName("positionMs") val positionMs: Long,
    @SerialName("metadata") val metadata: EventMetadata = EventMetadata.EMPTY,
    @SerialName("deviceId") val deviceId: String,
    @SerialName("timezone") val timezone: String,
    @SerialName("createdAt") val createdAt: Long = timestampMs
    , @SerialName("migratedFrom") val migratedFrom: String? = null
    , @SerialName("migrationSourceId") val migrationSourceId: String? = null,
    @SerialName("syncedAt") val syncedAt: Long? = null,
)
