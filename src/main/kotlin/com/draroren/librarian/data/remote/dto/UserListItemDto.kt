/*
 * List entry read from book_id and added_at; added_at defaults to 0 when absent.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserListItemDto(
    @SerialName("book_id") val bookId: Int,
    @SerialName("added_at") val addedAt: Long = 0L,
)
