/*
 * Describes one Jellyfin file by its name, byte size and download URL.
 */
package com.draroren.librarian.domain.backend.jellyfin

data class JellyfinDownloadFile(
    val filename: String,
    val size: Long,
    val downloadUrl: String
)
