/*
 * Serializes a user-list rename request as one JSON name field.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RenameUserListRequest(
    @SerialName("name") val name: String,
)
