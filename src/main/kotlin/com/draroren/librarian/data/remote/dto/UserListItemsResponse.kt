/*
 * Wraps UserListItemDto entries under an "items" key for kotlinx serialization.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class UserListItemsResponse(
    val items: List<UserListItemDto> = emptyList()
)
