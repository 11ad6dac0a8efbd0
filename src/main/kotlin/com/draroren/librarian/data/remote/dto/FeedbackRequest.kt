/*
 * Serializable feedback payload pairing a category and message with optional related and full
 * data, both defaulting to null.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackRequest(
    val category: String,
    val message: String,
    val relatedData: FeedbackRelatedData? = null,
    val fullData: FeedbackFullData? = null,
)
