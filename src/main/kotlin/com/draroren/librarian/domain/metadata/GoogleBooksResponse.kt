package com.draroren.librarian.domain.metadata

import kotlinx.serialization.Serializable

/**
 * Body of a books/v1/volumes search; Google leaves "items" out when nothing matches.
 */
@Serializable
internal data class GoogleBooksResponse(
    val items: List<VolumeItem> = emptyList(),
)
