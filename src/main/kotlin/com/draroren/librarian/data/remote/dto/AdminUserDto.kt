/*
 * Serializable user record where only id is required; absent fields become null, and is_verified,
 * read into isVerified, defaults to false.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdminUserDto(
    val id: String,
    val username: String? = null,
    val name: String? = null,
    val email: String? = null,
    val role: String? = null,
    @SerialName("is_verified") val isVerified: Boolean = false,
)
