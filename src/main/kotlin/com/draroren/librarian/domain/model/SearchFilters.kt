/*
 * Carries a search's criteria as one immutable, serializable value: empty text and lists, null
 * bounds, relevance sort, descending order by default.
 */
package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoded input may omit any of them.
 */
@Serializable
data class SearchFilters(
    val query: String = "",
    val genreIds: List<Int> = emptyList(),
    val authorIds: List<Int> = emptyList(),
    val seriesIds: List<Int> = emptyList(),
    val minDuration: Int? = null,
    val maxDuration: Int? = null,
    val minRating: Float? = null,
    val sortBy: SortOption = SortOption.RELEVANCE,
    val sortOrder: SortOrder = SortOrder.DESC
)
