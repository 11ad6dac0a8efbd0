/*
 * Binds one gallery skin to the click callback, passing its id converted to a string.
 */
package com.draroren.librarian.ui.screens.skins

import com.draroren.librarian.domain.player2.GallerySkin

internal class SkinClickAction(
    private val onSkinClick: (String) -> Unit,
    private val skin: GallerySkin,
) : () -> Unit {
    override fun invoke() {
        onSkinClick(skin.id.toString())
    }
}
