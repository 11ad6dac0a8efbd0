/*
 * Decodes one book entry of a batch response with kotlinx.serialization.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If coverImage or is_client_book is left out of the JSON, it decodes as null or false, but id,
 * title, author and source must be present.
 */
@Serializable
data class BatchBookResponse(
    val id: Int,
    val title: String,
    val author: String,
    val coverImage: String? = null,
    @SerialName("is_client_book") val isClientBook: Boolean = false,
    val source: String
)
