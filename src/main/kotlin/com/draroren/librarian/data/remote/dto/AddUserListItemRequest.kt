/*
 * Serializable request body that adds a book to a user list, sent with snake_case JSON keys.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AddUserListItemRequest(
    @SerialName("book_id") val bookId: Int,
    @SerialName("added_at") val addedAt: Long
)
