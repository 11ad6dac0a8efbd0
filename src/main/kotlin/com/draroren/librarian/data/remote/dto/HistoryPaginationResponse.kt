package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Paginated response shape.
 */
@Serializable
data class HistoryPaginationResponse(
    @SerialName("data") val data: List<UserBookStatusDto>,
    @SerialName("current_page") val currentPage: Int,
    @SerialName("next_page_url") val nextPageUrl: String? = null
)
