package com.draroren.librarian.domain.backend.drive.dropbox

import kotlinx.serialization.Serializable

/**
 * Dropbox API response for temporary link operations.
 *
 * Contains the URL of the generated temporary download link.
 *
 * @property link The temporary download URL
 */
@Serializable
internal data class DropboxTemporaryLinkResponse(
    val link: String,
)
