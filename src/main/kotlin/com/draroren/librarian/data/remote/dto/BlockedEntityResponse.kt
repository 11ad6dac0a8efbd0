package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wrapper holding a single `block` object.
 */
@Serializable
data class BlockedEntityResponse(
    @SerialName("block")
    val block: BlockedEntityDto
)
