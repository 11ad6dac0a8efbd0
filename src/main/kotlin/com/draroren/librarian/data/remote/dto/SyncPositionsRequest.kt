package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

// Library Positions DTOs

@Serializable
data class SyncPositionsRequest(
    val positions: List<SyncPositionItem>
)
