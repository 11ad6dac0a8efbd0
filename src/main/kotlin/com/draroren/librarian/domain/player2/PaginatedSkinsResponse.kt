package com.draroren.librarian.domain.player2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Response wrapper for paginated skins list.
 *
 * @property skins The list of skins for the current page.
 * @property pagination Metadata about pagination state.
 */
@Serializable
data class PaginatedSkinsResponse(
    @SerialName("data")
    val skins: List<GallerySkin>,
    val pagination: PaginationMetadata,
)
