/*
 * Serializable group record; the member_count and is_member keys map to memberCount and isMember,
 * which default to 0 and false when missing.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CommunityGroupDto(
    val id: Int,
    val name: String,
    @SerialName("member_count") val memberCount: Int = 0,
    @SerialName("is_member") val isMember: Boolean = false
)
