/*
 * Request body for creating a playlist, serialized with snake_case JSON keys; only name must be
 * given, and sortOrder defaults to 0.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreatePlaylistRequest(
    @SerialName("name") val name: String,
    @SerialName("description") val description: String? = null,
    @SerialName("sort_order") val sortOrder: Int = 0,
)
