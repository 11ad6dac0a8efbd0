/*
 * Queues a new bookmark on two sync paths, first as an event through the event sync manager and
 * then as a push item through the position sync manager, turning a blank note into null on both.
 */
package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.data.remote.dto.SyncBookmarkItem
import com.draroren.librarian.domain.model.Book

internal suspend fun PlayerViewModel.createBookmark(
    currentBook: Book,
    currentPosition: Long,
    bookmarkId: String,
    note: String
) {
    // With no sync manager, the bookmark is dropped without notice.
    val manager = eventSyncManager ?: return
    manager.queueBookmarkCreate(
        bookId = currentBook.id,
        positionMs = currentPosition,
        bookmarkId = bookmarkId,
        note = note.takeIf { it.isNotBlank() },
        bookPath = currentBook.contentPath,
        book = currentBook
    )
    // Skipped when there is no position sync manager, while the event above stays queued;
    // createdAt is the current instant as ISO-8601 text.
    positionSyncManager?.queueBookmarkPush(
        SyncBookmarkItem(
            stringId = bookmarkId,
            bookId = currentBook.id,
            positionMs = currentPosition,
            note = note.takeIf { it.isNotBlank() },
            createdAt = kotlinx.datetime.Clock.System.now().toString(),
        )
    )
}
