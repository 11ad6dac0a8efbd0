package com.draroren.librarian.util

import com.draroren.librarian.ui.screens.player.gallery.GalleryOrder

/**
 * Natural file-name order (2 before 10), the same order the cover gallery uses.
 */
object NaturalAudioOrder : Comparator<String> {
    override fun compare(a: String, b: String): Int = GalleryOrder.naturalCompare(a, b)
}
