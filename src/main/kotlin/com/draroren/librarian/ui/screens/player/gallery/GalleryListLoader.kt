/*
 * Builds the current book's gallery list, reading the book id and cover path from the playback
 * state on each load call.
 */
package com.draroren.librarian.ui.screens.player.gallery

import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.ui.screens.player.PlaybackState

class GalleryListLoader(
  private val fileOps: PlatformFileOperations,
  private val contentPath: String,
  private val playbackState: PlaybackState,
  private val config: GalleryConfig,
) {
  suspend fun load(): List<GalleryImage> {
    val bookId = playbackState.bookId
    // Keeps only the text after the last '/', and stays null when no local cover path is set.
    val coverFileName = playbackState.localCoverPath?.substringAfterLast('/')
    return GalleryImages.buildGalleryList(
      fileOps,
      contentPath,
      bookId,
      config,
      coverFileName,
    )
  }
}
