/*
 * Serializable record of a part's key, where file, size and duration default to null when absent.
 */
package com.draroren.librarian.domain.backend.plex

import kotlinx.serialization.Serializable

@Serializable
data class PlexPartInfo(
    val key: String,
    val file: String? = null,
    val size: Long? = null,
    val duration: Long? = null,
)
