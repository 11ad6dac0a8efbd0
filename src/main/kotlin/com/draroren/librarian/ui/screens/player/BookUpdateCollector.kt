package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.audio.PlaybackState
import com.draroren.librarian.domain.model.Book
import io.github.aakira.napier.Napier
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Collects book updates from the repository for the currently loaded book.
 *
 * On each emission it:
 *  - Marks the book as confirmed-in-DB (so future nulls mean deletion).
 *  - Stops playback, clears the loaded book and forgets it as last played if the book was deleted after being confirmed in the DB.
 *  - Detects metadata changes and triggers a player reload when needed.
 */
class BookUpdateCollector(
    private val bookConfirmedInDb: Ref.BooleanRef,
    private val viewModel: PlayerViewModel
) : FlowCollector<Book?> {
    override suspend fun emit(updatedBook: Book?) {
        // Any non-null emission marks the book as present in the DB. After that, a later null
        // counts as a deletion rather than "not emitted yet".
        if (updatedBook != null) bookConfirmedInDb.element = true

        val currentBook = viewModel._uiState.value.lastLoadedBook
        if (updatedBook == null && currentBook != null) {
            if (bookConfirmedInDb.element) {
                // Book was deleted after being confirmed in the DB — stop the player.
                Napier.i("Loaded book ${currentBook.id} was deleted, stopping player", tag = "PlayerVM")
                viewModel.audioPlayer.stop()
                // Nor is it restored on the Player at the next start.
                viewModel.playerStateManager.clearLastPlayedBook()
                viewModel._uiState.update { it.copy(lastLoadedBook = null) }
            }
            // If bookConfirmedInDb is false the DB has not emitted the book yet —
            // do NOT touch UI state in that case.
            return
        }

        // Only an emission for the same id as the loaded book is compared. An emission for another
        // id is ignored.
        if (updatedBook != null && currentBook != null && updatedBook.id == currentBook.id) {
            // Skip metadata reload while a load or reload is in progress: it reads the book again
            // after its scan, and a reload would supersede it, dropping its autoplay and the
            // details id it resolves.
            if (!viewModel.isMetadataReloading && viewModel.loadBookJob?.isActive != true) {
                // Only these four fields trigger a reload. A change to the title or other fields
                // alone does not.
                val metadataChanged = updatedBook.durationMs != currentBook.durationMs ||
                    updatedBook.chapters != currentBook.chapters ||
                    updatedBook.audioFiles != currentBook.audioFiles ||
                    updatedBook.chaptersExtractedAt != currentBook.chaptersExtractedAt
                if (metadataChanged) {
                    Napier.i("Book metadata changed for ${updatedBook.title}, reloading player", tag = "PlayerVM")
                    // The flag is set before loadBook and reset in finally; loadBook only starts
                    // the reload, whose job then holds off later emissions. A playing book plays
                    // on after the reload.
                    viewModel.isMetadataReloading = true
                    try {
                        viewModel.loadBook(updatedBook, true, autoPlay = viewModel.audioPlayer.playbackInfo.value.state == PlaybackState.PLAYING)
                    } finally {
                        viewModel.isMetadataReloading = false
                    }
                }
            }
        }
    }
}
