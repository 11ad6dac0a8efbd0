/*
 * Wraps one UserListItemDto under an "item" key for kotlinx serialization.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class UserListItemResponse(
    val item: UserListItemDto
)
