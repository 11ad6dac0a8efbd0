/*
 * Serializable metadata made of a name, a MIME type and parent ids, with parents empty by default.
 */
package com.draroren.librarian.domain.sync

import kotlinx.serialization.Serializable

@Serializable
internal data class DriveFolderCreateMeta(
    val name: String,
    val mimeType: String,
    val parents: List<String> = emptyList(),
)
