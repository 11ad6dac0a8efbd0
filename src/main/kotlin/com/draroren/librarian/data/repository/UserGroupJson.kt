/*
 * Holds a user group's numeric id and name for kotlinx JSON serialization.
 */
package com.draroren.librarian.data.repository

import kotlinx.serialization.Serializable

@Serializable
internal data class UserGroupJson(
    val id: Int,
    val name: String
)
