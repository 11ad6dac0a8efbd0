package com.draroren.librarian.domain.backend.audiobookshelf

import com.draroren.librarian.domain.backend.BackendSource
import com.draroren.librarian.domain.backend.BrowseableBackend
import com.draroren.librarian.domain.backend.ListeningStatsBackend
import com.draroren.librarian.domain.backend.ThirdPartyProgressBackend
import kotlinx.serialization.Serializable

class AudiobookshelfBackend(
    private val id: String,
) : BackendSource, BrowseableBackend, ListeningStatsBackend, ThirdPartyProgressBackend {

    /**
     * Only id is required; a missing media field decodes to null instead of failing the whole
     * item.
     */
    @Serializable
    private data class AbsLibraryItem(
        val id: String,
        val media: AbsMedia? = null,
    )

/**
 * Every field defaults to null, so media objects with only some fields still deserialize.
 */
@Serializable
    private data class AbsMedia(
        val metadata: AbsMetadata? = null,
        val coverPath: String? = null,
        val duration: Double? = null,
    )

}
