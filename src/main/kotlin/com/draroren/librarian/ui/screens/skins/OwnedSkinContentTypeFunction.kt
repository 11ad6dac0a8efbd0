/*
 * Turns a per-skin content-type selector into an index-based function.
 */
package com.draroren.librarian.ui.screens.skins

import com.draroren.librarian.domain.player2.GallerySkin

class OwnedSkinContentTypeFunction(
    private val contentType: (GallerySkin) -> Any?,
    private val items: List<GallerySkin>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException.
        return contentType(items[index])
    }
}
