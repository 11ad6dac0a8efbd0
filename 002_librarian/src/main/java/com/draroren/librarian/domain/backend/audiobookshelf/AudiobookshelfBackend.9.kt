package com.draroren.librarian.domain.backend.audiobookshelf

import com.draroren.librarian.domain.backend.BackendSource
import com.draroren.librarian.domain.backend.BrowseableBackend
import com.draroren.librarian.domain.backend.ListeningStatsBackend
import com.draroren.librarian.domain.backend.ThirdPartyProgressBackend
import kotlinx.serialization.Serializable

class AudiobookshelfBackend : BackendSource, BrowseableBackend, ListeningStatsBackend, ThirdPartyProgressBackend {

    /**
     * A response without a libraries field decodes to an empty list instead of failing.
     */
    @Serializable
    private data class AbsLibrariesResponse(
        val libraries: List<AbsLibrarySummary> = emptyList(),
    )

    @Serializable
    private data class AbsLoginRequest(
        val username: String,
        val password: String,
    )

    /**
     * A login response lacking user still decodes, leaving it null.
     */
    @Serializable
    private data class AbsLoginResponse(
        val user: AbsLoginUser? = null,
    )

}
