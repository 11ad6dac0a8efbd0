/*
 * Badge record read from the keys badge_id and badge_name; a missing name becomes null.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BadgeEarnedDto(
    @SerialName("badge_id") val id: Int,
    @SerialName("badge_name") val name: String? = null,
)
