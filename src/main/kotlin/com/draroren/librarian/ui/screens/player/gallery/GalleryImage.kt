/*
 * Holds one gallery image's name, path, byte size and last-modified time.
 */
package com.draroren.librarian.ui.screens.player.gallery

data class GalleryImage(
    val name: String,
    val path: String,
    val sizeBytes: Long,
    val lastModified: Long,
)
