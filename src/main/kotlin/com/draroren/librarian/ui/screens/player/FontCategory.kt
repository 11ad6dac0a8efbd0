/*
 * Six font categories: ALL first, then five specific type styles.
 */
package com.draroren.librarian.ui.screens.player

enum class FontCategory {
    ALL, SANS_SERIF, SERIF, DISPLAY, HANDWRITING, MONOSPACE
}
