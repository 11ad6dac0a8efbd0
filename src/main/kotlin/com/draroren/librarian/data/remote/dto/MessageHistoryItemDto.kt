/*
 * Holds one message-history entry decoded by kotlinx.serialization, with sender and recipient as
 * nested person objects.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so an entry missing any other field still decodes.
 */
@Serializable
data class MessageHistoryItemDto(
    val id: Int,
    val type: String = "general",
    val subject: String? = null,
    val body: String = "",
    val sender: MessagePersonDto? = null,
    val recipient: MessagePersonDto? = null,
    val readAt: String? = null,
    val createdAt: String? = null
)
