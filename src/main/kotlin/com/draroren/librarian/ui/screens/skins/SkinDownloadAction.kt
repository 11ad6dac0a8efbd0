/*
 * Binds one gallery skin to the download callback, passing its id as a string when invoked.
 */
package com.draroren.librarian.ui.screens.skins

import com.draroren.librarian.domain.player2.GallerySkin

internal class SkinDownloadAction(
    private val onDownload: (String) -> Unit,
    private val skin: GallerySkin,
) : () -> Unit {
    override fun invoke() {
        onDownload(skin.id.toString())
    }
}
