/*
 * Decodes one listing page: entries, a next cursor, and a more-pages flag.
 */
package com.draroren.librarian.domain.sync

import com.draroren.librarian.domain.backend.drive.dropbox.DropboxEntry
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults decode absent fields as an empty final page.
 */
@Serializable
data class DropboxListFolderResult(
    val entries: List<DropboxEntry> = emptyList(),
    val cursor: String = "",
    @SerialName("has_more") val hasMore: Boolean = false,
)
