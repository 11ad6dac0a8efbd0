/*
 * Serializable request body describing a user list, with camelCase properties mapped to snake_case
 * JSON keys such as string_id, is_default and created_at.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateUserListRequest(
    @SerialName("string_id") val stringId: String,
    @SerialName("name") val name: String,
    @SerialName("is_default") val isDefault: Boolean,
    @SerialName("created_at") val createdAt: Long,
    @SerialName("updated_at") val updatedAt: Long,
)
