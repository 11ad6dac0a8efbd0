/*
 * Holds one book's local and remote positions in milliseconds, along with the remote device's id,
 * optional name and update time, as a serializable object with snake_case JSON keys.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only remote_device_name may be missing, and it then decodes as null; remote_updated_at stays an
 * unparsed string.
 */
@Serializable
data class PositionConflict(
    @SerialName("book_id") val bookId: Int,
    @SerialName("local_position_ms") val localPositionMs: Long,
    @SerialName("remote_position_ms") val remotePositionMs: Long,
    @SerialName("remote_device_id") val remoteDeviceId: String,
    @SerialName("remote_device_name") val remoteDeviceName: String? = null,
    @SerialName("remote_updated_at") val remoteUpdatedAt: String,
)
