/*
 * Decodes a device record with snake_case JSON keys; only id and name must be present, missing
 * timestamps become null and sync defaults to enabled.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceDto(
    @SerialName("device_id") val id: String,
    val name: String,
    @SerialName("last_seen") val lastSeenAt: String? = null,
    @SerialName("sync_enabled") val syncEnabled: Boolean = true,
    @SerialName("created_at") val createdAt: String? = null,
)
