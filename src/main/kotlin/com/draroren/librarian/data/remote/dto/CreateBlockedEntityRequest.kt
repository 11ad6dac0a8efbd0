/*
 * Defines the JSON body for creating a blocked entity, mapping camelCase properties to snake_case
 * keys with kotlinx.serialization.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only entityRefId can be null; every other field must hold a value.
 */
@Serializable
data class CreateBlockedEntityRequest(
    @SerialName("string_id") val stringId: String,
    @SerialName("entity_type") val entityType: String,
    @SerialName("entity_ref_id") val entityRefId: Int?,
    @SerialName("entity_value") val entityValue: String,
    @SerialName("entity_label") val entityLabel: String,
    @SerialName("created_at") val createdAt: Long
)
