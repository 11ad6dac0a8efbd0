/*
 * Recomputes whether a book has gallery images. The flag is reset to false, then set from a scan
 * run on the default dispatcher.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.MutableState

import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.ui.screens.player.gallery.GalleryConfig

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updateAdditionalGalleryImages(
    playbackData: PlaybackState,
    galleryConfig: GalleryConfig?,
    hasAdditionalGalleryImages: MutableState<Boolean>,
    galleryFileOps: PlatformFileOperations
) {
    // Resetting first means a previous book's result is gone before the scan, and also when there
    // is no path or config.
    hasAdditionalGalleryImages.value = false

    val path = playbackData.contentPath
    val config = galleryConfig
    if (path == null || config == null) return

    // Any failure during the scan leaves the flag false instead of being thrown to the caller.
    runCatching {
        withContext(Dispatchers.Default) {
            hasGalleryImages(
                galleryFileOps = galleryFileOps,
                path = path,
                playbackData = playbackData,
                config = config
            )
        }
    }.onSuccess { hasImages ->
        hasAdditionalGalleryImages.value = hasImages
    }.onFailure {
        hasAdditionalGalleryImages.value = false
    }
}
