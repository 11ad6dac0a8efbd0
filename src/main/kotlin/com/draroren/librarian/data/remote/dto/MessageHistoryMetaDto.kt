/*
 * Paging counts for message history; any field missing from the JSON decodes as page 1, 20 per
 * page, or zero.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MessageHistoryMetaDto(
    val page: Int = 1,
    val perPage: Int = 20,
    val total: Int = 0,
    val unread: Int = 0
)
