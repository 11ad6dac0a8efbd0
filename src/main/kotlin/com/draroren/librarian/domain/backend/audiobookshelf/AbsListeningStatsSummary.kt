/*
 * Serializable listening totals plus per-item and per-day maps, where any missing field decodes as
 * zero or empty.
 */
package com.draroren.librarian.domain.backend.audiobookshelf

import kotlinx.serialization.Serializable

@Serializable
data class AbsListeningStatsSummary(
    val totalTime: Double = 0.0,
    val today: Double = 0.0,
    val items: Map<String, Double> = emptyMap(),
    val days: Map<String, Double> = emptyMap(),
)
