/*
 * Serializable playlist update body; every field is nullable and defaults to null, and sortOrder
 * is serialized as sort_order.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdatePlaylistRequest(
    val name: String? = null,
    val description: String? = null,
    @SerialName("sort_order") val sortOrder: Int? = null,
)
