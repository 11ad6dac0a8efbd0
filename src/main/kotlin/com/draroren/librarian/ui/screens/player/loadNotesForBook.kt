/*
 * Asks the notes view model to load notes for the current book.
 */
package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.ui.screens.notes.NotesViewModel

internal suspend fun loadNotesForBook(
    currentBookId: Int?,
    notesViewModel: NotesViewModel
) {
    // Null, zero and negative ids skip loading; only an id of 1 or more is passed on.
    if (currentBookId != null && currentBookId > 0) {
        notesViewModel.loadForBook(currentBookId)
    }
}
