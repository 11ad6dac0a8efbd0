/*
 * Holds one Drive file entry as decoded from the Drive files listing JSON.
 */
package com.draroren.librarian.domain.backend.drive.google

import kotlinx.serialization.Serializable

@Serializable
internal data class DriveFile(
    val id: String,
    val name: String,
    val mimeType: String,
    val size: String? = null,
)
