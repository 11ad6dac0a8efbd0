/*
 * Holds one immutable snapshot of a book's notes screen: its notes, characters, series characters,
 * search text, loading flag, book details, and which note or character editor is open.
 */
package com.draroren.librarian.ui.screens.notes

import androidx.compose.runtime.Immutable
import com.draroren.librarian.domain.model.BookCharacter
import com.draroren.librarian.domain.model.BookNote

/**
 * Defaults give the starting state: isLoading is true, bookId is -1, and both editors are hidden
 * with nothing selected for editing.
 */
@Immutable
data class NotesUiState(
    val notes: List<BookNote> = emptyList(),
    val characters: List<BookCharacter> = emptyList(),
    val seriesCharacters: List<BookCharacter> = emptyList(),
    val searchQuery: String = "",
    val isLoading: Boolean = true,
    val bookId: Int = -1,
    val bookTitle: String = "",
    val bookAuthor: String = "",
    val bookDescription: String? = null,
    val seriesId: Int? = null,
    val editingNote: BookNote? = null,
    val editingCharacter: BookCharacter? = null,
    val showNoteEditor: Boolean = false,
    val showCharacterEditor: Boolean = false
)
