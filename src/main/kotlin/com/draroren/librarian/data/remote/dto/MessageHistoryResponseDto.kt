/*
 * Pairs one page of message-history items with its paging metadata; missing fields decode as an
 * empty list and default metadata.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MessageHistoryResponseDto(
    val data: List<MessageHistoryItemDto> = emptyList(),
    val meta: MessageHistoryMetaDto = MessageHistoryMetaDto()
)
