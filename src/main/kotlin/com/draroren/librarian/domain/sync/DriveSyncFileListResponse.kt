/*
 * Serializable page of file entries; absent fields decode to an empty list and a null page token.
 */
package com.draroren.librarian.domain.sync

import kotlinx.serialization.Serializable

@Serializable
internal data class DriveSyncFileListResponse(
    val files: List<DriveSyncFileEntry> = emptyList(),
    val nextPageToken: String? = null
)
