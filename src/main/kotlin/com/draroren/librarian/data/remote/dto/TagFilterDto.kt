/*
 * Holds one tag filter decoded from JSON, mapping snake_case keys onto Kotlin properties.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing locked_by_admin key decodes as false; the other fields are required.
 */
@Serializable
data class TagFilterDto(
    val id: Int,
    @SerialName("user_id") val userId: Int,
    val tag: String,
    val mode: String,
    @SerialName("locked_by_admin") val lockedByAdmin: Boolean = false
)
