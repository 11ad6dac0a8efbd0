package com.draroren.librarian.domain.backend.audiobookshelf

import com.draroren.librarian.domain.backend.BackendSource
import com.draroren.librarian.domain.backend.BrowseableBackend
import com.draroren.librarian.domain.backend.ListeningStatsBackend
import com.draroren.librarian.domain.backend.ThirdPartyProgressBackend
import kotlinx.serialization.Serializable

/**
 * Serves all four backend roles in one class; the login user's token defaults to null, so
 * responses without one still decode.
 */
class AudiobookshelfBackend : BackendSource, BrowseableBackend, ListeningStatsBackend, ThirdPartyProgressBackend {

    // User part of the login response, holding the optional token.
    @Serializable
    private data class AbsLoginUser(
        val token: String? = null
    )
}
