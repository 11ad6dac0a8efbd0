/*
 * Says which text a font choice is for: general text or titles.
 */
package com.draroren.librarian.ui.screens.player

enum class FontTarget {
    GENERAL,
    TITLE
}
