/*
 * Holds every playlist note in one list, which is loaded from the preferences table during
 * construction. After each add or removal, the whole list is rewritten as JSON under a single key.
 * Reads only filter the in-memory list and never touch storage.
 */
package com.draroren.librarian.data.repository

import com.draroren.librarian.db.LibrarianDatabase
import com.draroren.librarian.domain.model.PlaylistNote
import io.github.aakira.napier.Napier
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class PlaylistNoteRepositoryImpl(
  private val database: LibrarianDatabase,
  private val json: Json
) : PlaylistNoteRepository {

  companion object {
    private const val PREF_KEY = "playlist_notes"
  }

  /**
   * Any read or decode failure in load gives an empty list, and the next save then overwrites
   * whatever was stored.
   */
  private var notes: List<PlaylistNote> = load()

  private fun load(): List<PlaylistNote> {
    return runCatching {
      val preference = database.preferencesQueries.selectByKey(PREF_KEY).executeAsOneOrNull()
      if (preference != null) {
        json.decodeFromString(
          ListSerializer(PlaylistNote.serializer()),
          preference.value_
        )
      } else {
        emptyList()
      }
    }.getOrElse { emptyList() }
  }

  /**
   * A failed write is only logged, and the in-memory list keeps the change.
   */
  private fun save() {
    runCatching {
      database.preferencesQueries.insertOrReplace(
        PREF_KEY,
        json.encodeToString(
          ListSerializer(PlaylistNote.serializer()),
          notes
        )
      )
    }.onFailure { e ->
      Napier.w("PlaylistNoteRepositoryImpl: Failed to persist notes: ${e.message}")
    }
  }

  override fun getNotesForPlaylist(playlistId: Int): List<PlaylistNote> =
    notes.filter { it.playlistId == playlistId }

  /**
   * Ids are not checked for duplicates, so adding the same note twice stores it twice, and
   * removeNote drops every note with that id.
   */
  override suspend fun addNote(note: PlaylistNote) {
    notes = notes + note
    save()
  }

  override suspend fun removeNote(noteId: String) {
    notes = notes.filterNot { it.id == noteId }
    save()
  }
}
