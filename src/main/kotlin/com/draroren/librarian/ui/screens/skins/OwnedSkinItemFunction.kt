/*
 * Renders the owned skin at a lazy-list index as OwnedSkinListItem, binding the click and download
 * callbacks to that skin.
 */
package com.draroren.librarian.ui.screens.skins

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.draroren.librarian.domain.player2.GallerySkin

class OwnedSkinItemFunction(
    private val items: List<GallerySkin>,
    private val onSkinClick: (GallerySkin) -> Unit,
    private val onDownload: (GallerySkin) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val skin = items[i]
        // Remembered by callback and skin, so the lambda instance stays the same across
        // recompositions unless either of them changes.
        val onClick = remember(onSkinClick, skin) {
            { onSkinClick(skin) }
        }
        val onDownloadClick = remember(onDownload, skin) {
            { onDownload(skin) }
        }
        OwnedSkinListItem(skin, onClick, onDownloadClick)
    }
}
