package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Capability tokens reported by the server.
 */
@Serializable
data class ServerCapabilityTokensDto(
    val capabilities: List<String> = emptyList(),
)
