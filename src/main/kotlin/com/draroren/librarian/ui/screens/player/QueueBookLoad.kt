package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.model.Book

internal suspend fun queueBookLoad(viewModel: PlayerViewModel, updatedBook: Book) {
    // Queue the book load in the background sync pipeline.
    // If there is no sync manager, nothing is queued and no error is raised.
    viewModel.eventSyncManager?.queueBookLoad(
        bookId = updatedBook.id,
        positionMs = updatedBook.positionMs,
        bookPath = updatedBook.contentPath,
        book = updatedBook,
    )
}
