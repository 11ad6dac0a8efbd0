/*
 * Serializable battery percentage bounds; either limit defaults to null when omitted.
 */
package com.draroren.librarian.domain.player2

import kotlinx.serialization.Serializable

@Serializable
data class BatteryRule(
    val minPercent: Int? = null,
    val maxPercent: Int? = null
)
