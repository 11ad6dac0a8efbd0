/*
 * Wraps the shelves under the JSON key data, giving an empty list when the key is missing.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class DiscoveryShelvesResponse(
    val data: List<DiscoveryShelfDto> = emptyList()
)
