/*
 * Serializable, immutable pairing of a date string with the milliseconds listened on that day.
 */
package com.draroren.librarian.ui.screens.statistics

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

@Serializable
@Immutable
data class BookListeningDay(
    val date: String,
    val listeningMs: Long,
)
