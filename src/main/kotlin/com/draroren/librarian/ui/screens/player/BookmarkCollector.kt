/*
 * Merges bookmarks arriving from sync into the loaded book: each bookmark matching that book and
 * not flagged deleted is stored through the view model's repository, then the view model reloads
 * its bookmarks.
 */
package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.sync.SyncBookmark
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.FlowCollector

internal class BookmarkCollector(
    private val viewModel: PlayerViewModel
) : FlowCollector<SyncBookmark> {
    override suspend fun emit(remoteBm: SyncBookmark) {
        // Ignore bookmarks for any book other than the one currently loaded
        val currentBook = viewModel._uiState.value.lastLoadedBook ?: return
        if (remoteBm.bookId != currentBook.id) return
        // Deleted remote bookmarks are skipped, not applied locally.
        if (remoteBm.deleted) return

        try {
            viewModel.bookRepository.addBookmark(
                bookId = currentBook.id,
                positionMs = remoteBm.positionMs,
                title = remoteBm.title ?: "",
                note = remoteBm.note ?: "",
                chapterIndex = remoteBm.chapterNumber,
                chapterTitle = remoteBm.chapterTitle
            )
            viewModel.loadBookmarks()
            Napier.i("Merged remote bookmark: ${remoteBm.stringId}", tag = "PlayerVM")
        } catch (e: Exception) {
            // Failures in adding or reloading are logged and swallowed, so one bad bookmark does
            // not end collection.
            Napier.w("Failed to merge remote bookmark: ${e.message}", tag = "PlayerVM")
        }
    }
}
