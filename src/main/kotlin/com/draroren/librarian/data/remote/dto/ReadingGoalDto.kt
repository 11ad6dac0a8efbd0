/*
 * Describes a reading goal received as JSON, mapping snake_case keys onto Kotlin properties.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only status has no default, so JSON without it fails to decode; absent optional keys become
 * null.
 */
@Serializable
data class ReadingGoalDto(
    @SerialName("book_id")
    val bookId: Int? = null,
    
    @SerialName("book")
    val book: BookDto? = null,
    
    @SerialName("target_date")
    val targetDate: String? = null,
    
    @SerialName("status")
    val status: String,
    
    @SerialName("progress_percentage")
    val progressPercentage: Float? = null,
    
    @SerialName("started_at")
    val startedAt: String? = null
)
