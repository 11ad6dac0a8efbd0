package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

/**
 * A block holds a [value] plus a human-readable [label] and an optional
 * [refId] referring to the blocked item.
 */
@Serializable
data class BlockedEntity(
    val id: String,
    val type: BlockedEntityType,
    val refId: Int?,
    val value: String,
    val label: String,
    val createdAt: Long,
)
