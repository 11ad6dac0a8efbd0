/*
 * A contract for playlist notes: lookup by playlist id is synchronous, while adding and removing
 * notes suspend.
 */
package com.draroren.librarian.data.repository

import com.draroren.librarian.domain.model.PlaylistNote

/**
 * Notes attached to playlists.
 */
interface PlaylistNoteRepository {
  fun getNotesForPlaylist(playlistId: Int): List<PlaylistNote>
  suspend fun addNote(note: PlaylistNote)
  suspend fun removeNote(noteId: String)
}
