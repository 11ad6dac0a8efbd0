package com.draroren.librarian.domain.player2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Response wrapper for paginated themes list.
 *
 * @property themes The list of themes for the current page.
 * @property pagination Metadata about pagination state.
 */
@Serializable
data class PaginatedThemesResponse(
    @SerialName("data")
    val themes: List<GalleryTheme>,
    val pagination: PaginationMetadata,
)
