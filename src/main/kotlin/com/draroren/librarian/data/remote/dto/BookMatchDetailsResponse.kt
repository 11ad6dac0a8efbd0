package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response for a book match, including the matched book if there is one.
 */
@Serializable
data class BookMatchDetailsResponse(
    @SerialName("success")
    val success: Boolean,
    @SerialName("book")
    val book: BookMatchCandidate? = null
)
