/*
 * Holds a decoded folder listing, and an absent files field decodes to an empty list.
 */
package com.draroren.librarian.domain.sync

import kotlinx.serialization.Serializable

@Serializable
internal data class DriveFolderListResponse(
    val files: List<DriveFolderEntry> = emptyList(),
)
