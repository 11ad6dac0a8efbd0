/*
 * Holds the decoded community users and groups, plus a flag for sending to everyone.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode as empty lists or false.
 */
@Serializable
data class CommunityPeopleDto(
    val users: List<CommunityPersonDto> = emptyList(),
    val groups: List<CommunityGroupDto> = emptyList(),
    @SerialName("can_send_to_everyone")
    val canSendToEveryone: Boolean = false,
)
