/*
 * Serializable upload arguments: destination path, write mode and autorename flag.
 */
package com.draroren.librarian.domain.sync

import kotlinx.serialization.Serializable

@Serializable
internal data class DropboxUploadArg(
    val path: String,
    val mode: String,
    val autorename: Boolean,
)
