package com.draroren.librarian.domain.backend.audiobookshelf

import com.draroren.librarian.domain.backend.BackendSource
import com.draroren.librarian.domain.backend.BrowseableBackend
import com.draroren.librarian.domain.backend.ListeningStatsBackend
import com.draroren.librarian.domain.backend.ThirdPartyProgressBackend
import kotlinx.serialization.Serializable

class AudiobookshelfBackend : BackendSource, BrowseableBackend, ListeningStatsBackend, ThirdPartyProgressBackend {

    /**
     * Property names are the JSON keys as written, so renaming one changes the serialized field.
     */
    @Serializable
    private data class AbsProgressUpdate(
        val currentTime: Double,
        val duration: Double,
        val isFinished: Boolean
    )

    /**
     * A missing mediaProgress key decodes to an empty list instead of failing.
     */
    @Suppress("unused")
    @Serializable
    private data class AbsUserResponse(
        val mediaProgress: List<AbsMediaProgress> = emptyList()
    )

    /**
     * A missing audioFiles key likewise decodes to an empty list.
     */
    @Suppress("unused")
    @Serializable
    private data class AbsExpandedMedia(
        val audioFiles: List<AbsAudioFileInfo> = emptyList()
    )

}
