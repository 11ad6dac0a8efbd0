/*
 * Serializable pair of a name and a parents list; neither has a default, so decoding needs both.
 */
package com.draroren.librarian.domain.sync

import kotlinx.serialization.Serializable

@Serializable
internal data class DriveUploadMeta(
    val name: String,
    val parents: List<String>
)
