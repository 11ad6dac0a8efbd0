/*
 * Serializable match-search result holding a success flag, a candidate list and a total count.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class BookMatchSearchResponse(val success: Boolean, val candidates: List<BookMatchCandidate>, val total: Int)
