/*
 * Stores book notes and characters in the local SQL database and copies each book's full set into
 * its book row and its librarian.json. Reads are flows that rerun their query when the tables
 * change and map rows into domain models. Writes run on Dispatchers.Default, then call
 * syncNotesAndCharactersToBookRow for the affected book, which rereads both lists and pushes them
 * out. Imports go the other way: they fill empty tables from librarian.json, and each import
 * triggers the other one before syncing. The pending and mark-synced methods work on rows by
 * string id for a caller that tracks sync state.
 */
@file:OptIn(kotlin.time.ExperimentalTime::class)

package com.draroren.librarian.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.draroren.librarian.data.database.BookDatabase
import com.draroren.librarian.db.Book_character
import com.draroren.librarian.db.Book_note
import com.draroren.librarian.db.LibrarianDatabase
import com.draroren.librarian.db.SearchNotes
import com.draroren.librarian.domain.metadata.MetadataService
import com.draroren.librarian.domain.model.BookCharacter
import com.draroren.librarian.domain.model.BookNote
import com.draroren.librarian.domain.model.CharacterInfo
import com.draroren.librarian.domain.model.LinkedCharacter
import com.draroren.librarian.domain.model.NoteInfo
import com.draroren.librarian.domain.model.NoteSearchResult
import com.draroren.librarian.domain.model.NoteType
import io.github.aakira.napier.Napier
import kotlin.random.Random
import kotlin.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

/**
 * database holds the note and character tables, bookDatabase holds the book rows that get the
 * mirrored lists, and metadataService reads and writes librarian.json at a book's content path.
 */
class NoteRepositoryImpl(
    private val database: LibrarianDatabase,
    private val bookDatabase: BookDatabase,
    private val metadataService: MetadataService
) : NoteRepository {

    override fun getNotesByBook(bookId: Int): Flow<List<BookNote>> {
        // asFlow emits again whenever the query's tables change, and mapToList reruns the query on
        // Dispatchers.Default. flowOn moves the domain mapping onto that dispatcher as well.
        return database.noteQueries.selectNotesByBookId(bookId.toLong())
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { list -> list.map { it.toDomain() } }
            .flowOn(Dispatchers.Default)
    }

    override fun getCharactersByBook(bookId: Int): Flow<List<BookCharacter>> {
        return database.noteQueries.selectCharactersByBookId(bookId.toLong())
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { list -> list.map { it.toDomain() } }
            .flowOn(Dispatchers.Default)
    }

    override fun getCharactersBySeries(seriesId: Int): Flow<List<BookCharacter>> {
        return database.noteQueries.selectCharactersBySeriesId(seriesId.toLong())
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { list -> list.map { it.toDomain() } }
            .flowOn(Dispatchers.Default)
    }

    /**
     * Unlike the flows above, this one has no flowOn, so the toInt and toSet mapping runs in the
     * collector's context. The set drops any repeated book id.
     */
    override fun booksWithNotes(): Flow<Set<Int>> {
        return database.noteQueries.booksWithNotes()
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { list -> list.map { it.toInt() }.toSet() }
    }

    override suspend fun insertNote(
        bookId: Int,
        content: String,
        isPublic: Boolean,
        positionMs: Long?,
        colorTag: String?,
        noteType: NoteType,
        linkedFilePath: String?,
        linkedFileName: String?
    ): BookNote = withContext(Dispatchers.Default) {
        // The locally made string id is the only handle on the new row, because insertNote returns
        // nothing here.
        val stringId = generateStringId()
        database.noteQueries.insertNote(
            stringId,
            bookId.toLong(),
            content,
            if (isPublic) 1L else 0L,
            positionMs,
            colorTag,
            noteType.toInt().toLong(),
            linkedFilePath,
            linkedFileName
        )
        // Rereads the book's notes and picks the new row to get fields the insert did not supply,
        // such as the numeric id. first throws NoSuchElementException if no row carries the string
        // id.
        val inserted = database.noteQueries.selectNotesByBookId(bookId.toLong())
            .executeAsList()
            .first { it.string_id == stringId }
            .toDomain()
        // The returned note was read before the sync, and the sync logs its own errors, so a
        // failed sync still returns the inserted note.
        syncNotesAndCharactersToBookRow(bookId)
        inserted
    }

    override suspend fun updateNote(noteId: Int, content: String, isPublic: Boolean, colorTag: String?) {
        withContext(Dispatchers.Default) {
            // The book id is read first so the sync knows which book to refresh. An unknown noteId
            // gives null, and then no sync runs.
            val bookId = database.noteQueries.selectNoteById(noteId.toLong()).executeAsOneOrNull()?.book_id?.toInt()
            database.noteQueries.updateNote(content, if (isPublic) 1L else 0L, colorTag, noteId.toLong())
            if (bookId != null) syncNotesAndCharactersToBookRow(bookId)
        }
    }

    override suspend fun deleteNote(noteId: Int) {
        withContext(Dispatchers.Default) {
            // This lookup must come before the delete, because afterwards the row and its book_id
            // are gone.
            val bookId = database.noteQueries.selectNoteById(noteId.toLong()).executeAsOneOrNull()?.book_id?.toInt()
            database.noteQueries.deleteNote(noteId.toLong())
            if (bookId != null) syncNotesAndCharactersToBookRow(bookId)
        }
    }

    override suspend fun importNotesFromLibrarianJsonIfEmpty(bookId: Int) {
        withContext(Dispatchers.Default) {
            try {
                // Any existing note, even one, stops the import, so a book is never filled from
                // librarian.json twice.
                val existingCount = database.noteQueries.countNotesByBookId(bookId.toLong()).executeAsOne()
                if (existingCount > 0) return@withContext

                val book = bookDatabase.getBookById(bookId) ?: return@withContext
                val bookPath = book.contentPath ?: return@withContext

                val result = metadataService.getOrGenerateMetadata(bookId, bookPath)
                val metadata = result.getOrNull() ?: return@withContext

                // Imported notes keep the id and timestamps from the json, are always typed TEXT,
                // and have no linked file.
                metadata.notes.forEach { noteInfo ->
                    database.noteQueries.insertNoteFromImport(
                        noteInfo.id,
                        bookId.toLong(),
                        noteInfo.content,
                        if (noteInfo.isPublic) 1L else 0L,
                        noteInfo.positionMs,
                        noteInfo.colorTag,
                        NoteType.TEXT.toInt().toLong(),
                        null,
                        null,
                        noteInfo.createdAt,
                        noteInfo.updatedAt
                    )
                }
                // When the json has no notes, nothing is inserted, and the book row and json are
                // left untouched.
                if (metadata.notes.isNotEmpty()) {
                    // Characters are brought in first, so the sync does not write an empty
                    // character list over the ones still in librarian.json.
                    importCharactersFromLibrarianJsonIfEmpty(bookId)
                    syncNotesAndCharactersToBookRow(bookId)
                }
            } catch (e: Exception) {
                // Errors are logged, not rethrown, so the caller sees a normal return. Any notes
                // inserted before the failure stay in the table.
                Napier.w("Failed to import notes from librarian.json for book $bookId", e, tag = "NoteRepositoryImpl")
            }
        }
    }

    // Copies the book's current notes and characters into its book row and its librarian.json.
    private suspend fun syncNotesAndCharactersToBookRow(bookId: Int) {
        // Both lists are rebuilt from the tables each time, so the row and json get a full
        // replacement. For example, a book with two notes and no characters gets both notes and an
        // empty character list.
        try {
            val book = bookDatabase.getBookById(bookId) ?: return
            val allNotes = database.noteQueries.selectNotesByBookId(bookId.toLong())
                .executeAsList()
                .map { it.toDomain() }
            val allCharacters = database.noteQueries.selectCharactersByBookId(bookId.toLong())
                .executeAsList()
                .map { it.toDomain() }
            val notesInfo = allNotes.map { it.toNoteInfo() }
            val charactersInfo = allCharacters.map { it.toCharacterInfo() }
            // The book row is written even when the book has no content path. Only the json writes
            // below need one.
            bookDatabase.upsert(
                book.copy(
                    notes = notesInfo,
                    characters = charactersInfo
                )
            )
            // Without a content path there is no librarian.json to update, so the method returns
            // after the row upsert.
            val bookPath = book.contentPath ?: return
            metadataService.updateNotesInJson(bookPath, notesInfo)
            metadataService.updateCharactersInJson(bookPath, charactersInfo)
        } catch (e: Exception) {
            // Failures are only logged. The caller's table change stays in place even if the row
            // or json is not updated.
            Napier.w("Failed to sync notes/characters for book $bookId", e, tag = "NoteRepositoryImpl")
        }
    }

    // ===== CHARACTERS =====

    override suspend fun insertCharacter(
        bookId: Int?,
        seriesId: Int?,
        name: String,
        summary: String,
        isPublic: Boolean,
        colorTag: String?,
        bulletPoints: List<String>,
        linkedCharacters: List<LinkedCharacter>
    ): BookCharacter = withContext(Dispatchers.Default) {
        // Character ids use the same generator, so they also start with "note-".
        val stringId = generateStringId()
        database.noteQueries.insertCharacter(
            stringId,
            bookId?.toLong(),
            seriesId?.toLong(),
            name,
            summary,
            if (isPublic) 1L else 0L,
            colorTag,
            bulletPoints.toBulletJson(),
            linkedCharacters.toLinkedJson()
        )
        // The new row is found through its book, or its series if it has no book. With both null
        // the list is empty and first throws NoSuchElementException, after the row has already
        // been inserted.
        val rows = if (bookId != null) {
            database.noteQueries.selectCharactersByBookId(bookId.toLong()).executeAsList()
        } else if (seriesId != null) {
            database.noteQueries.selectCharactersBySeriesId(seriesId.toLong()).executeAsList()
        } else {
            emptyList()
        }
        val inserted = rows
            .first { it.string_id == stringId }
            .toDomain()
        // Characters with only a series are not mirrored into any book row or json.
        if (bookId != null) syncNotesAndCharactersToBookRow(bookId)
        inserted
    }

    override suspend fun updateCharacter(
        characterId: Int,
        name: String,
        summary: String,
        isPublic: Boolean,
        colorTag: String?,
        bulletPoints: List<String>,
        linkedCharacters: List<LinkedCharacter>
    ) {
        withContext(Dispatchers.Default) {
            // A character with no book_id, or an unknown characterId, gives null, so no sync runs.
            val bookId = database.noteQueries.selectCharacterById(characterId.toLong()).executeAsOneOrNull()?.book_id?.toInt()
            database.noteQueries.updateCharacter(
                name,
                summary,
                if (isPublic) 1L else 0L,
                colorTag,
                bulletPoints.toBulletJson(),
                linkedCharacters.toLinkedJson(),
                characterId.toLong()
            )
            if (bookId != null) syncNotesAndCharactersToBookRow(bookId)
        }
    }

    override suspend fun deleteCharacter(characterId: Int) {
        withContext(Dispatchers.Default) {
            val bookId = database.noteQueries.selectCharacterById(characterId.toLong()).executeAsOneOrNull()?.book_id?.toInt()
            database.noteQueries.deleteCharacter(characterId.toLong())
            if (bookId != null) syncNotesAndCharactersToBookRow(bookId)
        }
    }

    override suspend fun importCharactersFromLibrarianJsonIfEmpty(bookId: Int) {
        withContext(Dispatchers.Default) {
            try {
                // This mirrors the note import: any existing character for the book skips the
                // whole import.
                val existingCount = database.noteQueries.countCharactersByBookId(bookId.toLong()).executeAsOne()
                if (existingCount > 0) return@withContext

                val book = bookDatabase.getBookById(bookId) ?: return@withContext
                val bookPath = book.contentPath ?: return@withContext

                val result = metadataService.getOrGenerateMetadata(bookId, bookPath)
                val metadata = result.getOrNull() ?: return@withContext

                // Each character's json id and timestamps are kept, and its bullet points are
                // stored as json. The import passes no series id and no linked characters.
                metadata.characters.forEach { characterInfo ->
                    database.noteQueries.insertCharacterFromImport(
                        characterInfo.id,
                        bookId.toLong(),
                        characterInfo.name,
                        characterInfo.summary,
                        if (characterInfo.isPublic) 1L else 0L,
                        characterInfo.colorTag,
                        characterInfo.bulletPoints.toBulletJson(),
                        characterInfo.createdAt,
                        characterInfo.updatedAt
                    )
                }
                if (metadata.characters.isNotEmpty()) {
                    // Notes are brought in first, so the sync does not write an empty note
                    // list over the ones still in librarian.json.
                    importNotesFromLibrarianJsonIfEmpty(bookId)
                    syncNotesAndCharactersToBookRow(bookId)
                }
            } catch (e: Exception) {
                Napier.w("Failed to import characters from librarian.json for book $bookId", e, tag = "NoteRepositoryImpl")
            }
        }
    }

    /**
     * The query text goes to the SQL search unchanged. Matching rules and the joined book title
     * and author come from that query.
     */
    override suspend fun searchNotes(query: String): List<NoteSearchResult> = withContext(Dispatchers.Default) {
        database.noteQueries.searchNotes(query)
            .executeAsList()
            .map { it.toSearchResult() }
    }

    /**
     * Which notes count as pending is decided by the selectPendingNotes query. Rows are only
     * mapped here.
     */
    override suspend fun getPendingNotes(): List<BookNote> = withContext(Dispatchers.Default) {
        database.noteQueries.selectPendingNotes()
            .executeAsList()
            .map { it.toDomain() }
    }

    override suspend fun getPendingCharacters(): List<BookCharacter> = withContext(Dispatchers.Default) {
        database.noteQueries.selectPendingCharacters()
            .executeAsList()
            .map { it.toDomain() }
    }

    /**
     * Rows are picked by string id, the id that stays stable across imports and syncs, not by
     * numeric id.
     */
    override suspend fun markNotesSynced(stringIds: List<String>) {
        withContext(Dispatchers.Default) {
            database.noteQueries.markNotesSynced(stringIds)
        }
    }

    override suspend fun markCharactersSynced(stringIds: List<String>) {
        withContext(Dispatchers.Default) {
            database.noteQueries.markCharactersSynced(stringIds)
        }
    }

    /**
     * Unlike deleteNote, this delete does not sync the book row or json.
     */
    override suspend fun deleteNoteByStringId(stringId: String) {
        withContext(Dispatchers.Default) {
            database.noteQueries.deleteNoteByStringId(stringId)
        }
    }

    // ===== HELPERS =====

    private fun generateStringId(): String {
        // Ids look like "note-<epoch millis>-<n>" with n from 0 to 999999 inclusive. n is not
        // zero-padded, so the suffix is one to six digits long.
        val timestamp = Clock.System.now().toEpochMilliseconds()
        val random = (0..999999).random(Random)
        return "note-$timestamp-$random"
    }

    /**
     * The json note form carries the string id as id and drops bookId, syncStatus, noteType and
     * the linked file fields.
     */
    private fun BookNote.toNoteInfo(): NoteInfo = NoteInfo(
        id = stringId,
        content = content,
        isPublic = isPublic,
        positionMs = positionMs,
        colorTag = colorTag,
        createdAt = createdAt,
        updatedAt = updatedAt
    )

    /**
     * The json character form drops bookId, seriesId, linkedCharacters and syncStatus, so a sync
     * writes no links to librarian.json.
     */
    private fun BookCharacter.toCharacterInfo(): CharacterInfo = CharacterInfo(
        id = stringId,
        name = name,
        summary = summary,
        isPublic = isPublic,
        colorTag = colorTag,
        bulletPoints = bulletPoints,
        createdAt = createdAt,
        updatedAt = updatedAt
    )

    /**
     * is_public maps to true only for 1. Any other stored value reads as false, and note_type goes
     * through NoteType.fromInt.
     */
    internal fun Book_note.toDomain(): BookNote = BookNote(
        id = id.toInt(),
        stringId = string_id,
        bookId = book_id.toInt(),
        content = content,
        isPublic = is_public == 1L,
        positionMs = position_ms,
        colorTag = color_tag,
        syncStatus = sync_status.toInt(),
        noteType = NoteType.fromInt(note_type),
        linkedFilePath = linked_file_path,
        linkedFileName = linked_file_name,
        createdAt = created_at,
        updatedAt = updated_at
    )

    /**
     * book_id and series_id stay nullable. The bullet and linked-character columns are parsed from
     * json text into lists.
     */
    internal fun Book_character.toDomain(): BookCharacter = BookCharacter(
        id = id.toInt(),
        stringId = string_id,
        bookId = book_id?.toInt(),
        seriesId = series_id?.toInt(),
        name = name,
        summary = summary,
        isPublic = is_public == 1L,
        colorTag = color_tag,
        bulletPoints = bullet_points_json.fromBulletJson(),
        linkedCharacters = linked_character_ids_json.fromLinkedJson(),
        syncStatus = sync_status.toInt(),
        createdAt = created_at,
        updatedAt = updated_at
    )

    private fun SearchNotes.toSearchResult(): NoteSearchResult = NoteSearchResult(
        note = BookNote(
            id = id.toInt(),
            stringId = string_id,
            bookId = book_id.toInt(),
            content = content,
            isPublic = is_public == 1L,
            positionMs = position_ms,
            colorTag = color_tag,
            syncStatus = sync_status.toInt(),
            noteType = NoteType.fromInt(note_type),
            linkedFilePath = linked_file_path,
            linkedFileName = linked_file_name,
            createdAt = created_at,
            updatedAt = updated_at
        ),
        bookTitle = book_title,
        bookAuthor = book_author
    )
}
