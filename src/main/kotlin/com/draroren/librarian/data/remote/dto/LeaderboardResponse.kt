/*
 * Decodes a leaderboard JSON body into its entries, a timeframe string and an entry count.
 */
package com.draroren.librarian.data.remote.dto

import com.draroren.librarian.domain.model.LeaderboardEntry
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so every key must be present to decode.
 */
@Serializable
data class LeaderboardResponse(
    val leaderboard: List<LeaderboardEntry>,
    val timeframe: String,
    @SerialName("total_entries") val totalEntries: Int,
)
