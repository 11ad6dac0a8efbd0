/*
 * Lists the actions a skin card can raise, one per entry.
 */
package com.draroren.librarian.ui.screens.player

enum class SkinCardAction {
    CopyEdit,
    Edit,
    Palette,
    Delete,
    Apply,
}
