/*
 * Holds one decoded page of a Drive file listing and its continuation token.
 */
package com.draroren.librarian.domain.backend.drive.google

import kotlinx.serialization.Serializable

@Serializable
internal data class DriveFilesResponse(
    val files: List<DriveFile> = emptyList(),
    val nextPageToken: String? = null,
)
