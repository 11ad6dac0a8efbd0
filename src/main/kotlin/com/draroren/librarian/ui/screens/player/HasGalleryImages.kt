/*
 * Reports whether a book's content path yields any gallery images. It passes only the cover's file
 * name to the gallery list builder.
 */
package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.ui.screens.player.gallery.GalleryConfig
import com.draroren.librarian.ui.screens.player.gallery.GalleryImages

internal suspend fun hasGalleryImages(
    galleryFileOps: PlatformFileOperations,
    path: String,
    playbackData: PlaybackState,
    config: GalleryConfig
): Boolean {
    // Keeps the part after the last slash, so "/a/b/cover.jpg" gives "cover.jpg"; a null cover
    // path stays null.
    val coverFileName = playbackData.localCoverPath?.substringAfterLast('/')
    return GalleryImages.buildGalleryList(
        galleryFileOps,
        path,
        playbackData.bookId,
        config,
        coverFileName
    ).isNotEmpty()
}
