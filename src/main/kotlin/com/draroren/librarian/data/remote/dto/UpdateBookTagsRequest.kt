/*
 * Serializable request pairing a required scope and tag list with optional group id, title, author
 * and book id; both id fields serialize under snake_case keys.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdateBookTagsRequest(
    val scope: String,
    @SerialName("group_id") val groupId: Int? = null,
    val title: String? = null,
    val author: String? = null,
    val tags: List<String>,
    @SerialName("book_id") val bookId: Int? = null,
)
