/*
 * Serializable drive file record whose only required field is id; the other fields fall back to
 * defaults.
 */
package com.draroren.librarian.domain.backend.drive.google

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing name or mimeType becomes null and a missing parents becomes an empty
 * list.
 */
@Serializable
data class GoogleDriveFileMetadata(
    val id: String,
    val name: String? = null,
    val mimeType: String? = null,
    val parents: List<String> = emptyList(),
)
