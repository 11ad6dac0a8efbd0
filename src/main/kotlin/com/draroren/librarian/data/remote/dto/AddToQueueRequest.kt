/*
 * Queue request body naming a book; startDate defaults to null, so callers may leave it out.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AddToQueueRequest(
    @SerialName("book_id") val bookId: Int,
    @SerialName("start_date") val startDate: String? = null,
)
