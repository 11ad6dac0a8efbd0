/*
 * Serializable snapshot of one badge's earned flag, progress, times earned and re-earn
 * eligibility.
 */
package com.draroren.librarian.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Two fields use snake_case JSON keys.
 */
@Serializable
data class BadgeProgress(
    val badge: Badge,
    val earned: Boolean,
    val progress: Int,
    @SerialName("times_earned") val timesEarned: Int,
    @SerialName("can_earn_again") val canEarnAgain: Boolean
)
