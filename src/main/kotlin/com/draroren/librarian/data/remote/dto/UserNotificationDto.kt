/*
 * Notification record; id and type are required, payload defaults to an empty JsonObject so it is
 * never null, and actor, delivery, read_at and created_at default to null.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class UserNotificationDto(
    val id: Long,
    val type: String,
    val actor: NotificationActorDto? = null,
    val payload: JsonObject = JsonObject(emptyMap()),
    val delivery: String? = null,
    @SerialName("read_at") val readAt: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
