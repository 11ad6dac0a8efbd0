package com.draroren.librarian.domain.backend.audiobookshelf

import com.draroren.librarian.domain.backend.BackendSource
import com.draroren.librarian.domain.backend.BrowseableBackend
import com.draroren.librarian.domain.backend.ListeningStatsBackend
import com.draroren.librarian.domain.backend.ThirdPartyProgressBackend
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The response models are private, so their JSON shape stays inside this backend; callers reach it
 * only through the four backend interfaces.
 */
class AudiobookshelfBackend : BackendSource, BrowseableBackend, ListeningStatsBackend,
    ThirdPartyProgressBackend {

    // ── Response models ──────────────────────────────────────

    @Serializable
    private data class AbsMetadata(
        val title: String = "",
        @SerialName("authorName")
        val authorName: String? = null,
        val description: String? = null
    )

    /**
     * Both fields default to null, so kotlinx.serialization treats them as optional, and a
     * response without libraryId or media still decodes.
     */
    @Serializable
    private data class AbsExpandedItem(
        val libraryId: String? = null,
        val media: AbsExpandedMedia? = null
    )

}
