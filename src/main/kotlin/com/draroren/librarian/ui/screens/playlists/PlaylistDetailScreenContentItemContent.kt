/*
 * Draws one playlist entry per index followed by a divider, sending removal as the item's bookId
 * and storing long-pressed items in the shared longPressItem state.
 */
package com.draroren.librarian.ui.screens.playlists

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.draroren.librarian.data.remote.dto.PlaylistItemDto

private class PlaylistDetailScreenContentItemContent(
    private val items: List<PlaylistItemDto>,
    private val longPressItem: MutableState<PlaylistItemDto?>,
    private val onRemoveBook: (Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Remembered per item and callback so the row receives the same lambda across
        // recompositions.
        val onRemove = remember(onRemoveBook, item) { { onRemoveBook(item.bookId) } }
        // Any reader of longPressItem sees the most recently long-pressed entry.
        val onLongPress = remember(item) { { longPressItem.value = item } }
        PlaylistBookItem(item = item, onRemove = onRemove, onLongPress = onLongPress)
        HorizontalDivider()
    }
}
