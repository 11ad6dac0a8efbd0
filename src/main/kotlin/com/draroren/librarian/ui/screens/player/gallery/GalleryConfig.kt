package com.draroren.librarian.ui.screens.player.gallery

import androidx.compose.foundation.gestures.Orientation
import com.draroren.librarian.domain.player2.SkinElement

/**
 * Per-element gallery configuration, parsed from the `gallery*` fields
 * the skin author set on a player-2 element. All fields have sane
 * defaults so an element only needs `cover-source: book-images` to
 * start working.
 */
data class GalleryConfig(
    val order: GalleryOrder.Mode = GalleryOrder.Mode.FILENAME,
    val start: GalleryOrder.Start = GalleryOrder.Start.FIRST,
    val follow: GalleryFollow = GalleryFollow.OFF,
    val rotationSeconds: Int = 0,
    val showIndex: Boolean = true,
    val includeCover: Boolean = false,
    val dedupe: GalleryIndexBuilder.Dedupe = GalleryIndexBuilder.Dedupe.PERCEPTUAL,
    val swipeAxis: androidx.compose.foundation.gestures.Orientation =
        androidx.compose.foundation.gestures.Orientation.Horizontal,
    val showFilename: Boolean = true,
    val infoAboveImage: Boolean = false,
) {
    companion object {
        /**
         * Parse a SkinElement's `gallery*` fields into a [GalleryConfig].
         * Returns null when the element isn't configured for gallery
         * mode.
         */
        fun parse(element: SkinElement): GalleryConfig? {
            // Any other cover source, compared case-insensitively, means the element is not a
            // gallery, so no config is built and parse returns null.
            if (!element.coverSource.equals("book-images", ignoreCase = true)) return null
            // Every field falls back to its constructor default when unset or unrecognised, and
            // string values match case-insensitively. Order matches the lowercased Mode names,
            // while start accepts only "lastupdated". Rotation is clamped to 0..3600 seconds, so
            // 5000 becomes 3600 and -10 becomes 0.
            return GalleryConfig(
                // Matches any Mode by its lowercased name.
                order = element.galleryOrder?.lowercase()?.let { v ->
                    GalleryOrder.Mode.entries.firstOrNull { it.name.lowercase() == v }
                } ?: GalleryOrder.Mode.FILENAME,
                start = when (element.galleryStart?.lowercase()) {
                    "lastupdated" -> GalleryOrder.Start.LAST_UPDATED
                    else -> GalleryOrder.Start.FIRST
                },
                follow = when (element.galleryFollow?.lowercase()) {
                    "position" -> GalleryFollow.POSITION
                    "chapter" -> GalleryFollow.CHAPTER
                    else -> GalleryFollow.OFF
                },
                rotationSeconds = (element.galleryRotationSeconds ?: 0).coerceIn(0, 3600),
                showIndex = element.galleryShowIndex ?: true,
                includeCover = element.galleryIncludeCover ?: false,
                dedupe = when (element.galleryDedupe?.lowercase()) {
                    "off" -> GalleryIndexBuilder.Dedupe.OFF
                    "exact" -> GalleryIndexBuilder.Dedupe.EXACT
                    else -> GalleryIndexBuilder.Dedupe.PERCEPTUAL
                },
                swipeAxis = when (element.gallerySwipeAxis?.lowercase()) {
                    "vertical" -> androidx.compose.foundation.gestures.Orientation.Vertical
                    else -> androidx.compose.foundation.gestures.Orientation.Horizontal
                },
                showFilename = element.galleryShowFilename ?: true,
                infoAboveImage = element.galleryInfoAboveImage ?: false,
            )
        }
    }
}

/**
 * Process-wide gallery image cache.
 */
val SharedGalleryCache = GalleryCache()
