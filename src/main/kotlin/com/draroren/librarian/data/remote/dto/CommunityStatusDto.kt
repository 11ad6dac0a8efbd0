/*
 * Decodes community status from JSON; absent fields give enabled false and mode "off".
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CommunityStatusDto(
    val enabled: Boolean = false,
    val mode: String = "off",
)
