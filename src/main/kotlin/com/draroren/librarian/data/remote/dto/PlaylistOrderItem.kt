/*
 * Pairs a book id with an order value, using JSON keys book_id and order.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlaylistOrderItem(
    @SerialName("book_id") val bookId: Int,
    val order: Int
)
