/*
 * Saves a note for one book file, typed as a file link, using the file name as its text and
 * storing the file's path and name. A confirmation snackbar follows only after the insert returns,
 * so an insert that throws shows nothing.
 */
package com.draroren.librarian.ui.screens.details

import androidx.compose.material3.SnackbarHostState

import com.draroren.librarian.data.repository.NoteRepository
import com.draroren.librarian.domain.model.NoteType
import com.draroren.librarian.ui.util.getString

private suspend fun linkFileAsNote(
    noteRepository: NoteRepository,
    successState: BookDetailsUiState.Success,
    file: BookFile,
    snackbarHostState: SnackbarHostState
) {
    noteRepository.insertNote(
        successState.book.id,
        file.name,
        false,
        null,
        noteType = NoteType.FILE_LINK,
        linkedFilePath = file.path,
        linkedFileName = file.name
    )
    snackbarHostState.showSnackbar(
        getString("book_details_linked_as_note_fmt", file.name)
    )
}
