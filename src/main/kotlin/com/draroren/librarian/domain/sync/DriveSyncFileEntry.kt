/*
 * Holds one decoded file entry, and modifiedTime decodes as null when the field is absent.
 */
package com.draroren.librarian.domain.sync

import kotlinx.serialization.Serializable

@Serializable
internal data class DriveSyncFileEntry(
    val id: String,
    val name: String,
    val modifiedTime: String? = null,
)
