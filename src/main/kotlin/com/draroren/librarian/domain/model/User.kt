/*
 * Serializable user record pairing identity, email, optional picture URL and joined date with
 * nested UserPreferences.
 */
package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class User(
    val id: String,
    val email: String,
    val name: String,
    val profilePictureUrl: String?,
    val joinedDate: String,
    val preferences: UserPreferences
)
