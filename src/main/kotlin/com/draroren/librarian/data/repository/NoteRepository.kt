/*
 * Declares the storage contract for per-book notes and characters, with reads exposed as Flow
 * streams and writes as suspend calls. Characters take a nullable book id and a nullable series
 * id, so they can be listed by either one. The sync methods let a caller fetch pending notes and
 * characters and then mark them synced by their string ids.
 */
package com.draroren.librarian.data.repository

import com.draroren.librarian.domain.model.BookCharacter
import com.draroren.librarian.domain.model.BookNote
import com.draroren.librarian.domain.model.LinkedCharacter
import com.draroren.librarian.domain.model.NoteSearchResult
import com.draroren.librarian.domain.model.NoteType
import kotlinx.coroutines.flow.Flow

interface NoteRepository {
    // Notes (book-level)
    fun getNotesByBook(bookId: Int): Flow<List<BookNote>>
    /**
     * Returns the created BookNote. If the trailing arguments are left out, the note is a TEXT
     * note with no color tag and no linked file.
     */
    suspend fun insertNote(
        bookId: Int,
        content: String,
        isPublic: Boolean,
        positionMs: Long?,
        colorTag: String? = null,
        noteType: NoteType = NoteType.TEXT,
        linkedFilePath: String? = null,
        linkedFileName: String? = null
    ): BookNote
    /**
     * Only content, visibility and color tag can be changed here, and leaving out colorTag passes
     * null.
     */
    suspend fun updateNote(noteId: Int, content: String, isPublic: Boolean, colorTag: String? = null)
    suspend fun deleteNote(noteId: Int)

    // Characters (belong to a book and/or series)
    fun getCharactersByBook(bookId: Int): Flow<List<BookCharacter>>
    fun getCharactersBySeries(seriesId: Int): Flow<List<BookCharacter>>
    suspend fun insertCharacter(
        bookId: Int?,
        seriesId: Int?,
        name: String,
        summary: String,
        isPublic: Boolean,
        colorTag: String? = null,
        bulletPoints: List<String> = emptyList(),
        linkedCharacters: List<LinkedCharacter> = emptyList()
    ): BookCharacter
    /**
     * If bulletPoints or linkedCharacters are left out, empty lists are passed for them.
     */
    suspend fun updateCharacter(
        characterId: Int,
        name: String,
        summary: String,
        isPublic: Boolean,
        colorTag: String? = null,
        bulletPoints: List<String> = emptyList(),
        linkedCharacters: List<LinkedCharacter> = emptyList()
    )
    suspend fun deleteCharacter(characterId: Int)

    /**
     * Returns a plain List rather than a Flow, so each call gives a single snapshot.
     */
    suspend fun searchNotes(query: String): List<NoteSearchResult>

    // Sync
    suspend fun getPendingNotes(): List<BookNote>
    suspend fun getPendingCharacters(): List<BookCharacter>
    /**
     * Notes are keyed here by string id, not by the Int id that updateNote and deleteNote take.
     */
    suspend fun markNotesSynced(stringIds: List<String>)
    suspend fun markCharactersSynced(stringIds: List<String>)

    // JSON import (notes and characters)
    suspend fun importNotesFromLibrarianJsonIfEmpty(bookId: Int)
    suspend fun importCharactersFromLibrarianJsonIfEmpty(bookId: Int)

    // Book IDs that have at least one note
    fun booksWithNotes(): Flow<Set<Int>>

    // Delete a note by its stringId
    suspend fun deleteNoteByStringId(stringId: String)
}
