/*
 * Request body carrying one read flag, serialized under the key is_read.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MarkBookReadRequest(
    @SerialName("is_read") val isRead: Boolean
)
