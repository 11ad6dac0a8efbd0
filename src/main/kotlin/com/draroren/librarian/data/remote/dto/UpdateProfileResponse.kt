/*
 * Profile update reply holding an optional message, null when absent.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileResponse(
    val message: String? = null,
)
