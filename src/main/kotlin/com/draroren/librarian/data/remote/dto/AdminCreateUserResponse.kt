/*
 * Holds the decoded reply to an admin user-creation call: the created user plus an optional
 * message.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A reply without a "message" key decodes with message set to null.
 */
@Serializable
data class AdminCreateUserResponse(
    @SerialName("user")
    val user: AdminUserDto,
    @SerialName("message")
    val message: String? = null
)
