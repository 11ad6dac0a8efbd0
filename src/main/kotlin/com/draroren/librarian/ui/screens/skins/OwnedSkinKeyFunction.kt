/*
 * Turns a per-skin key selector into an index-based function by reading the skin at that position.
 */
package com.draroren.librarian.ui.screens.skins

import com.draroren.librarian.domain.player2.GallerySkin

class OwnedSkinKeyFunction(
    private val key: (GallerySkin) -> Any?,
    private val items: List<GallerySkin>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
