/*
 * Serializable wrapper; community stays null whenever that key is absent from the decoded input.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CommunityCapabilitiesDto(
    val community: CommunityStatusDto? = null
)
