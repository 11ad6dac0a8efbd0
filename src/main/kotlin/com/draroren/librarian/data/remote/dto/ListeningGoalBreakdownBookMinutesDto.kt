/*
 * Holds one book's listening minutes for a goal breakdown, with JSON key book_id mapped to bookId.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ListeningGoalBreakdownBookMinutesDto(
    @SerialName("book_id") val bookId: Int,
    val title: String,
    val minutes: Int
)
