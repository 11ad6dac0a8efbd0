/*
 * Request body with a single required role string and no defaults.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class AdminVerifyUserRequest(
    val role: String,
)
