/*
 * Names the two ways a font list can be ordered: popular or alphabetical.
 */
package com.draroren.librarian.ui.screens.player

enum class FontSortOrder {
    POPULAR,
    ALPHABETICAL
}
