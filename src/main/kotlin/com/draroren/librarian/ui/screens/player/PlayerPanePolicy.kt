package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.player2.SecondaryScreen

/**
 * The secondary screens shown for a book. "Gallery" appears only when
 * [hasAdditionalGalleryImages] is true.
 */
fun visibleSecondaryScreens(
    screens: List<SecondaryScreen>,
    hasAdditionalGalleryImages: Boolean,
): List<SecondaryScreen> = screens.filter { it.id != "gallery" || hasAdditionalGalleryImages }

/**
 * The pane labels: the always-present minimal player ("Min") followed by one label per
 * secondary screen. Unknown ids are split on '-' and each word is capitalized.
 */
fun playerPaneLabels(screens: List<SecondaryScreen>): List<String> = listOf("Min") +
    screens.map { screen ->
        when (screen.id) {
            "advanced" -> "Max"
            "gallery" -> "Gallery"
            "notes" -> "Notes"
            else -> screen.id.split('-').joinToString(" ") { word ->
                word.replaceFirstChar { it.uppercase() }
            }
        }
    }
