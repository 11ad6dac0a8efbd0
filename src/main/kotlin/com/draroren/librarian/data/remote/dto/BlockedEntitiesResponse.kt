package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response body listing the permanent entity blocks.
 */
@Serializable
data class BlockedEntitiesResponse(
    @SerialName("blocks") val blocks: List<BlockedEntityDto> = emptyList(),
)
