/*
 * Session report reply model whose defaults let absent keys decode as success, with no message and
 * no badges.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SessionReportResponse(
    val success: Boolean = true,
    val message: String? = null,

    @SerialName("badges_earned")
    val badgesEarned: List<BadgeEarnedDto> = emptyList()
)
