/*
 * Holds a user's account fields decoded from JSON, mapping snake_case keys to camelCase
 * properties, with the joined date left as a raw string.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserDto(
    val id: String,
    val email: String,
    val name: String,
    @SerialName("profile_picture_url") val profilePictureUrl: String?,
    @SerialName("joined_date") val joinedDate: String
)
