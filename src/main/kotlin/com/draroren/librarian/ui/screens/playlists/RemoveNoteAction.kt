/*
 * Binds a note to a no-argument callback that passes that note's id to onRemoveNote.
 */
package com.draroren.librarian.ui.screens.playlists

import com.draroren.librarian.domain.model.PlaylistNote

private class RemoveNoteAction(
    private val onRemoveNote: (noteId: String) -> Unit,
    private val note: PlaylistNote
) : () -> Unit {
    override fun invoke() {
        onRemoveNote(note.id)
    }
}
