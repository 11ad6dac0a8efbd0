/*
 * A serializable rule holding a start and an end, each kept as text.
 */
package com.draroren.librarian.domain.player2

import kotlinx.serialization.Serializable

@Serializable
data class TimeOfDayRule(
    val start: String,
    val end: String
)
