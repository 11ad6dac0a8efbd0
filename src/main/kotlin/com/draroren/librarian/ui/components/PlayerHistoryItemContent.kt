/*
 * PlayerHistoryItemContent is a composable function object that a lazy list calls with a scope and
 * an index; it looks up the bookmark and passes it to BookmarkItem, binding the three outer
 * callbacks to that bookmark. BookmarkItem draws the row and keeps its own editing flag: the edit
 * button sets it, and while it is set an edit dialog is shown until it is saved or dismissed.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.draroren.librarian.domain.model.Bookmark
import com.draroren.librarian.ui.components.ComposableSingletonsPlayerHistoryDialogKt as Singletons
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.draroren.librarian.ui.util.formatDuration
import androidx.compose.foundation.layout.Row

/**
 * Row content for a lazy list, looked up by index in items.
 */
class PlayerHistoryItemContent(
    private val items: List<Bookmark>,
    private val playbackSpeed: Float,
    private val onBookmarkSelected: (Bookmark) -> Unit,
    private val onDeleteBookmark: (Bookmark) -> Unit,
    private val onEditBookmark: (Bookmark, String, String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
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

/** One bookmark: title, note and position (at the playback speed), with jump, edit and delete. */
@Composable
private fun BookmarkItem(
    bookmark: Bookmark,
    playbackSpeed: Float,
    onSelect: () -> Unit,
    onDelete: () -> Unit,
    onEdit: (String, String) -> Unit,
) {
    // Per-row flag that starts false, so each row opens with its edit dialog closed.
    var editing by remember { mutableStateOf(false) }
    // Tapping anywhere on the row calls onSelect, the same callback as the jump button.
    ListItem(
        headlineContent = { Text(bookmark.title) },
        supportingContent = {
            Column {
                // Shows the position scaled by playback speed, with the speed floored at 0.1 so
                // zero or negative values cannot divide by zero. For example, 90000 ms at speed
                // 1.5 becomes 60000 ms, and speed 0 is treated as 0.1. toLong drops any fraction.
                Text(formatDuration((bookmark.positionMs / playbackSpeed.coerceAtLeast(0.1f)).toLong()))
                // A null or blank note adds no second line.
                bookmark.note?.takeIf { it.isNotBlank() }?.let { Text(it) }
            }
        },
        trailingContent = {
            Row {
                IconButton(onClick = onSelect, content = Singletons.jumpToBookmarkIcon)
                IconButton(onClick = { editing = true }, content = Singletons.editBookmarkIcon)
                IconButton(onClick = onDelete, content = Singletons.deleteBookmarkIcon)
            }
        },
        modifier = Modifier.clickable(onClick = onSelect),
    )
    if (editing) {
        // A null note opens as empty text. Save forwards the title and note, then closes the
        // dialog.
        BookmarkDialog(
            title = Singletons.editBookmarkTitle,
            initialTitle = bookmark.title,
            initialNote = bookmark.note.orEmpty(),
            onSave = { title, note -> onEdit(title, note); editing = false },
            onDismiss = { editing = false },
        )
    }
}
