/*
 * Serializable result holding a success flag and an optional message that defaults to null.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackResponse(
    val success: Boolean,
    val message: String? = null,
)
