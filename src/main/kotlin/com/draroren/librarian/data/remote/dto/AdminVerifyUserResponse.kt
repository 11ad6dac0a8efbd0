/*
 * Serializable admin verify-user reply; user and message each default to null when missing from
 * the JSON.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdminVerifyUserResponse(
    @SerialName("user")
    val user: AdminUserDto? = null,
    @SerialName("message")
    val message: String? = null
)
