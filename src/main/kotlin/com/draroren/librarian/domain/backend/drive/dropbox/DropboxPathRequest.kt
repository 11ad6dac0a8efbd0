package com.draroren.librarian.domain.backend.drive.dropbox

import kotlinx.serialization.Serializable

/**
 * Dropbox API request body carrying a file path.
 *
 * @property path The file path in Dropbox
 */
@Serializable
internal data class DropboxPathRequest(
    val path: String,
)
