package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wrapper for the history endpoint's JSON response.
 */
@Serializable
data class HistoryResponse(
    @SerialName("history") val history: List<HistoryEventDto>
)
