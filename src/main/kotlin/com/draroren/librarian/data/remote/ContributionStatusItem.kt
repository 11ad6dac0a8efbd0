/*
 * Holds one contribution's review record decoded from JSON, mapping snake_case keys to properties;
 * title, reviewer notes and review time may be null.
 */
package com.draroren.librarian.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Status and both timestamps stay raw strings, unparsed here.
 */
@Serializable
data class ContributionStatusItem(
    val id: Long,
    @SerialName("book_id") val bookId: Int,
    @SerialName("book_title") val bookTitle: String?,
    val changes: Map<String, FieldChangeDto>,
    val status: String,
    @SerialName("reviewer_notes") val reviewerNotes: String?,
    @SerialName("created_at") val createdAt: String,
    @SerialName("reviewed_at") val reviewedAt: String?
)
