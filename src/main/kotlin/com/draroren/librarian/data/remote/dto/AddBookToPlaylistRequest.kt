/*
 * Request body naming one book, serialized under the JSON key book_id.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AddBookToPlaylistRequest(
    @SerialName("book_id") val bookId: Int,
)
