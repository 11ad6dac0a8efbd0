package com.draroren.librarian.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.draroren.librarian.domain.model.Bookmark

/**
 * Row content for a lazy list, looked up by index in items.
 */
class PlayerHistoryItemContent(
    private val items: List<Bookmark>,
    private val playbackSpeed: Float,
    private val onBookmarkSelected: (Bookmark) -> Unit,
    private val onDeleteBookmark: (Bookmark) -> Unit,
    private val onEditBookmark: (Bookmark, String, String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws here. Each callback below closes over this bookmark, so it
        // reports the row it was drawn for.
        val bookmark = items[index]
        BookmarkItem(
            bookmark = bookmark,
            playbackSpeed = playbackSpeed,
            onSelect = { onBookmarkSelected(bookmark) },
            onDelete = { onDeleteBookmark(bookmark) },
            onEdit = { title, note -> onEditBookmark(bookmark, title, note) },
        )
    }
}
