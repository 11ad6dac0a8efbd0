package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire shape for a single permanent entity block.
 * snake_case wire names are mapped explicitly.
 */
@Serializable
data class BlockedEntityDto(
    @SerialName("id") val id: String,
    @SerialName("entity_type") val entityType: String,
    @SerialName("entity_ref_id") val entityRefId: Int? = null,
    @SerialName("entity_value") val entityValue: String,
    @SerialName("entity_label") val entityLabel: String,
    @SerialName("created_at") val createdAt: Long,
)
