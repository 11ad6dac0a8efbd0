/*
 * Holds the state of a book's notes screen: notes, characters, series characters, a search query
 * and the note and character editor dialogs, all published as one NotesUiState. loadForBook clears
 * the per-book fields and sets bookIdFlow, which drives two collectors started in init. One
 * collector gathers the book's saved notes and characters. The other gathers the book's title and
 * description, the files in its content directory and its series characters. Both write shared
 * fields, call rebuildAllNotes to merge the notes into allNotes, then call applySearch to filter
 * into uiState. Edit and delete methods only launch repository writes; nothing here changes the
 * shown lists after a write, so new data arrives only through the observed flows.
 */
package com.draroren.librarian.ui.screens.notes

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.draroren.librarian.data.repository.NoteRepository
import com.draroren.librarian.domain.metadata.FileInfo
import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.BookCharacter
import com.draroren.librarian.domain.model.BookNote
import com.draroren.librarian.domain.model.LinkedCharacter
import com.draroren.librarian.domain.model.NoteType
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.ui.screens.details.BookFileCategory
import com.draroren.librarian.ui.screens.details.toBookFileCategory

import io.github.aakira.napier.Napier

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.transformLatest

/**
 * Directory listing runs on fileDispatcher, which can be injected; it defaults to
 * Dispatchers.Default.
 */
class NotesViewModel(
    private val noteRepository: NoteRepository,
    private val bookRepository: BookRepository,
    private val fileOperations: PlatformFileOperations,
    private val fileDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : ViewModel() {

    /**
     * Every update reads the current value and writes a copy, so fields not named in a copy keep
     * their last value.
     */
    private val _uiState = MutableStateFlow(NotesUiState())
    val uiState: StateFlow<NotesUiState> = _uiState

    /**
     * -1 means no book; both collectors emit an empty result for it instead of querying the
     * repositories.
     */
    private val bookIdFlow = MutableStateFlow(-1)

    /**
     * Unfiltered notes for the current book (DB notes only — no description or
     * file entries).
     */
    private var rawNotes: List<BookNote> = emptyList()

    /**
     * Synthetic [NoteType.DESCRIPTION] note built from the book's description,
     * or null when there is no non-blank description. Uses the sentinel id
     * [DESCRIPTION_NOTE_ID].
     */
    private var currentDescriptionNote: BookNote? = null

    /**
     * Book title + file entries from scanning the book's content directory,
     * composed into UI rows by [rebuildAllNotes].
     */
    private var currentBookTitle: String = ""
    /**
     * Changed only when a scan runs (contentPath differs from scannedContentPath) or when
     * loadForBook clears it.
     */
    private var currentFileNotes: List<FileInfo> = emptyList()

    /**
     * Marker for the path we've already scanned, so we only re-scan when the
     * book's `contentPath` actually changes.
     */
    private var scannedContentPath: String? = null

    /** Combined list built by [rebuildAllNotes]; filtered by [applySearch]. */
    private var allNotes: List<BookNote> = emptyList()
    /**
     * Filled by the first collector and filtered directly by applySearch; rebuildAllNotes does not
     * touch it.
     */
    private var allCharacters: List<BookCharacter> = emptyList()

    /** Characters scoped to the book's series (empty when book has no seriesId). */
    private var allSeriesCharacters: List<BookCharacter> = emptyList()

    init {
        // Notes and characters of the current book; a bookId change restarts
        // the collection.
        viewModelScope.launch {
            // transformLatest cancels the inner flows of the previous bookId as soon as a new id
            // arrives, so a late emission from the old book cannot overwrite the new one.
            bookIdFlow
                .transformLatest { bookId ->
                    if (bookId == -1) {
                        emit(emptyList<BookNote>() to emptyList<BookCharacter>())
                        return@transformLatest
                    }
                    val notesFlow = noteRepository.getNotesByBook(bookId)
                    val charsFlow = noteRepository.getCharactersByBook(bookId)
                    // combine emits once both flows have produced a value, then again on each
                    // later emission of either.
                    emitAll(combine(notesFlow, charsFlow) { notes, chars -> notes to chars })
                }
                .collect { (notes, chars) ->
                    // Image-linked FILE_LINK notes are deleted in the
                    // background and left out of [rawNotes].
                    val (staleImageNotes, validNotes) = notes.partition {
                        // partition puts matching notes first. A FILE_LINK note whose linked name
                        // is an image goes to staleImageNotes; every other note, including
                        // non-image FILE_LINK notes, stays valid.
                        it.noteType == NoteType.FILE_LINK && isImageLinkedNote(it)
                    }
                    if (staleImageNotes.isNotEmpty()) {
                        // Deleting in a separate coroutine keeps the collector from waiting on the
                        // repository. Each delete has its own try, so one failure does not skip
                        // the rest.
                        viewModelScope.launch {
                            staleImageNotes.forEach {
                                try {
                                    noteRepository.deleteNote(it.id)
                                } catch (e: Exception) {
                                    Napier.e(
                                        "Failed to delete stale image-linked note ${it.id}",
                                        e,
                                        tag = "NotesViewModel",
                                    )
                                }
                            }
                        }
                    }
                    // rebuildAllNotes must run before applySearch, which reads allNotes. Passing
                    // false ends the loading state that loadForBook set on the first notes
                    // emission.
                    rawNotes = validNotes
                    rebuildAllNotes()
                    allCharacters = chars
                    applySearch(false)
                }
        }

        // Observe the book for title, description and contentPath; scan the
        // directory once per contentPath change.
        viewModelScope.launch {
            bookIdFlow
                .transformLatest<Int, Book?> { bookId ->
                    if (bookId == -1) {
                        emit(null)
                        return@transformLatest
                    }
                    // The first value comes from a one-shot lookup and later values come from
                    // observeBook. A failed lookup yields null, which filterNotNull drops.
                    emit(bookRepository.getBook(bookId).getOrNull())
                    emitAll(bookRepository.observeBook(bookId))
                }
                .filterNotNull()
                .collectLatest { book ->
                    val description = book.description?.takeIf { it.isNotBlank() }
                        ?: runCatching { bookRepository.getCachedCatalogBook(book.apiId ?: book.id) }.getOrNull()?.description?.takeIf { it.isNotBlank() }

                    // The description above uses the book's own text if it is non-blank. Otherwise
                    // it uses the cached catalog entry looked up by apiId, falling back to id. Any
                    // exception from that lookup becomes null.
                    currentBookTitle = book.title
                    // Fixed timestamps of 0 mark this entry as synthetic; it never reaches the
                    // repository.
                    currentDescriptionNote = description?.let {
                        BookNote(
                            id = NotesViewModel.DESCRIPTION_NOTE_ID,
                            stringId = "description-${book.id}",
                            bookId = book.id,
                            content = it,
                            noteType = NoteType.DESCRIPTION,
                            createdAt = 0L,
                            updatedAt = 0L,
                        )
                    }
                    rebuildAllNotes()
                    // applySearch is called without an argument, so it keeps whatever isLoading
                    // currently holds.
                    _uiState.value = _uiState.value.copy(
                        bookTitle = book.title,
                        bookAuthor = book.author ?: "",
                        bookDescription = description,
                        seriesId = book.seriesId,
                    )
                    applySearch()

                    val contentPath = book.contentPath
                    // loadForBook resets scannedContentPath to null, so the first non-null path of
                    // a new book always scans. A book whose contentPath is null never scans, and
                    // its file list stays empty.
                    if (contentPath != scannedContentPath) {
                        // List the directory on [fileDispatcher].
                        val files = if (contentPath.isNullOrBlank()) {
                            emptyList()
                        } else {
                            try {
                                withContext(fileDispatcher) {
                                    fileOperations.listNonAudioFilesRecursively(contentPath)
                                }
                            } catch (e: CancellationException) {
                                // Cancellation from collectLatest or the scope is rethrown rather
                                // than logged and replaced by an empty list.
                                throw e
                            } catch (e: Exception) {
                                Napier.w("Failed to list ebook notes for book ${book.id}", e, tag = "NotesViewModel")
                                emptyList()
                            }
                        }
                        // The path is recorded even when listing failed, so the same path is not
                        // listed again until it changes.
                        scannedContentPath = contentPath
                        currentFileNotes = files
                        rebuildAllNotes()
                        applySearch()
                    }

                    // Observe series-scoped characters whenever seriesId is known.
                    val seriesId = book.seriesId
                    if (seriesId != null) {
                        // This collect suspends for as long as the current book value is live,
                        // keeping the series characters current until the next emission cancels
                        // it.
                        noteRepository.getCharactersBySeries(seriesId).collect { seriesChars ->
                            allSeriesCharacters = seriesChars
                            applySearch()
                        }
                    }
                }
        }
    }

    /**
     * Recombine [rawNotes], [currentDescriptionNote], and [currentFileNotes]
     * into the timeline shown to the user.
     */
    private fun rebuildAllNotes() {
        // bookId comes from uiState, which loadForBook sets synchronously before any collector
        // runs for the new book.
        allNotes = composeBookNotes(
            bookId = _uiState.value.bookId,
            bookTitle = currentBookTitle,
            descriptionNote = currentDescriptionNote,
            savedNotes = rawNotes,
            files = currentFileNotes,
        )
    }

    fun loadForBook(bookId: Int) {
        // Asking again for the current book does nothing, so it neither clears state nor reruns
        // the imports.
        if (_uiState.value.bookId == bookId) return
        // Drop stale per-book state synchronously so the old book's data
        // can never be displayed (or scanned against) after a switch.
        currentDescriptionNote = null
        currentBookTitle = ""
        currentFileNotes = emptyList()
        scannedContentPath = null
        rawNotes = emptyList()
        allNotes = emptyList()
        allSeriesCharacters = emptyList()
        _uiState.value = _uiState.value.copy(
            notes = emptyList(),
            isLoading = true,
            bookId = bookId,
            bookTitle = "",
            bookAuthor = "",
            bookDescription = null,
            seriesId = null,
        )
        // bookIdFlow is set only after the old state is cleared, so the collectors restart against
        // empty fields.
        bookIdFlow.value = bookId
        // The JSON imports run alongside the collectors; anything they add reaches the screen only
        // through the observed flows.
        viewModelScope.launch {
            try {
                noteRepository.importNotesFromLibrarianJsonIfEmpty(bookId)
                noteRepository.importCharactersFromLibrarianJsonIfEmpty(bookId)
            } catch (e: Exception) {
                Napier.e("Failed to import notes/characters from librarian.json for book $bookId", e, tag = "NotesViewModel")
            }
        }
    }

    fun setSearchQuery(query: String) {
        _uiState.value = _uiState.value.copy(searchQuery = query)
        applySearch()
    }

    /**
     * The default is evaluated at each call, so callers that omit it leave the loading flag
     * unchanged.
     */
    private fun applySearch(isLoading: Boolean = _uiState.value.isLoading) {
        // Both the query and the searched text are lowercased and the query is trimmed. For
        // example, "  Dragon " matches a note containing "the dragon". A blank query shows
        // everything.
        val query = _uiState.value.searchQuery.trim().lowercase()
        val filteredNotes = if (query.isBlank()) allNotes
        else allNotes.filter { it.content.lowercase().contains(query) }
        val filteredCharacters = if (query.isBlank()) allCharacters
        else allCharacters.filter { char -> characterMatchesSearch(char, query) }
        val filteredSeriesCharacters = if (query.isBlank()) allSeriesCharacters
        else allSeriesCharacters.filter { char -> characterMatchesSearch(char, query) }
        _uiState.value = _uiState.value.copy(
            notes = filteredNotes,
            characters = filteredCharacters,
            seriesCharacters = filteredSeriesCharacters,
            isLoading = isLoading,
        )
    }

    /**
     * A character matches when its name, summary or any single bullet point contains the query.
     */
    private fun characterMatchesSearch(character: BookCharacter, query: String): Boolean =
        character.name.lowercase().contains(query) ||
            character.summary.lowercase().contains(query) ||
            character.bulletPoints.any { it.lowercase().contains(query) }

    // ── Note editing ────────────────────────────────────────────────────────

    fun showAddNote(positionMs: Long? = null) {
        // A placeholder note with id -1 is built only when a position is given; otherwise
        // editingNote is null. saveNote inserts in both cases.
        val current = _uiState.value
        _uiState.value = current.copy(
            editingNote = positionMs?.let {
                BookNote(
                    id = -1,
                    stringId = "",
                    bookId = current.bookId,
                    content = "",
                    positionMs = it,
                    createdAt = 0L,
                    updatedAt = 0L,
                )
            },
            showNoteEditor = true,
        )
    }

    fun showEditNote(note: BookNote) {
        // Description notes (synthetic, id = -1) and file-link notes
        // (synthetic, id < 0) aren't editable in the Notes screen — their
        // content is derived from the book's description and the
        // contentPath directory scan.
        if (note.id < 0 || note.noteType == NoteType.DESCRIPTION) return
        _uiState.value = _uiState.value.copy(
            editingNote = note,
            showNoteEditor = true,
        )
    }

    fun dismissNoteEditor() {
        _uiState.value = _uiState.value.copy(
            editingNote = null,
            showNoteEditor = false,
        )
    }

    fun saveNote(content: String, isPublic: Boolean, positionMs: Long? = null, colorTag: String? = null) {
        val current = _uiState.value
        val editing = current.editingNote
        // Guard against synthetic entries so they can never reach the repository.
        if (editing?.noteType == NoteType.DESCRIPTION) {
            dismissNoteEditor()
            return
        }
        viewModelScope.launch {
            try {
                if (editing != null && editing.id != -1) {
                    noteRepository.updateNote(editing.id, content, isPublic, colorTag)
                } else {
                    noteRepository.insertNote(current.bookId, content, isPublic, positionMs ?: editing?.positionMs, colorTag)
                }
            } catch (e: Exception) {
                Napier.e("Failed to save note", e, tag = "NotesViewModel")
            }
        }
        // The editor closes right away, before the launched write finishes; a failed save is only
        // logged.
        dismissNoteEditor()
    }

    fun deleteNote(note: BookNote) {
        // Uses the same guard as showEditNote, so synthetic entries are never sent to deleteNote.
        if (note.id < 0 || note.noteType == NoteType.DESCRIPTION) return
        viewModelScope.launch {
            try {
                noteRepository.deleteNote(note.id)
            } catch (e: Exception) {
                Napier.e("Failed to delete note", e, tag = "NotesViewModel")
            }
        }
    }

    // ── Character editing ───────────────────────────────────────────────────

    fun showAddCharacter() {
        _uiState.value = _uiState.value.copy(
            showCharacterEditor = true,
            editingCharacter = null,
        )
    }

    fun showEditCharacter(character: BookCharacter) {
        _uiState.value = _uiState.value.copy(
            showCharacterEditor = true,
            editingCharacter = character,
        )
    }

    fun dismissCharacterEditor() {
        _uiState.value = _uiState.value.copy(
            showCharacterEditor = false,
            editingCharacter = null,
        )
    }

    fun saveCharacter(
        name: String,
        summary: String,
        isPublic: Boolean,
        scopeToSeries: Boolean,
        colorTag: String? = null,
        bulletPoints: List<String> = emptyList(),
        linkedCharacters: List<LinkedCharacter> = emptyList(),
    ) {
        val current = _uiState.value
        val editing = current.editingCharacter
        // Series scope sends bookId as null and the current seriesId; book scope does the reverse.
        // When the book has no seriesId, series scope sends null for both.
        val scopeBookId: Int? = if (scopeToSeries) null else current.bookId
        val scopeSeriesId: Int? = if (scopeToSeries) current.seriesId else null
        viewModelScope.launch {
            try {
                // An update passes neither scope id, so scopeToSeries affects only new characters.
                if (editing != null && editing.id != -1) {
                    noteRepository.updateCharacter(editing.id, name, summary, isPublic, colorTag, bulletPoints, linkedCharacters)
                } else {
                    noteRepository.insertCharacter(scopeBookId, scopeSeriesId, name, summary, isPublic, colorTag, bulletPoints, linkedCharacters)
                }
            } catch (e: Exception) {
                Napier.e("Failed to save character", e, tag = "NotesViewModel")
            }
        }
        dismissCharacterEditor()
    }

    fun deleteCharacter(character: BookCharacter) {
        // Unlike deleteNote, no id or type check is made before the repository call.
        viewModelScope.launch {
            try {
                noteRepository.deleteCharacter(character.id)
            } catch (e: Exception) {
                Napier.e("Failed to delete character", e, tag = "NotesViewModel")
            }
        }
    }

    /**
     * Returns true when the given note's linked file name (or, failing that,
     * its content) is classified as an image file.
     */
    private fun isImageLinkedNote(note: BookNote): Boolean {
        // When linkedFileName is null, the note's content is classified as if it were a file name.
        val name = note.linkedFileName ?: note.content
        return name.toBookFileCategory() == BookFileCategory.Image
    }

    companion object {
        /** Sentinel id used for the synthetic description note entry. */
        const val DESCRIPTION_NOTE_ID = -1
    }
}
