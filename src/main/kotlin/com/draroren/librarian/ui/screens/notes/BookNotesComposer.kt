package com.draroren.librarian.ui.screens.notes

import com.draroren.librarian.domain.metadata.FileInfo
import com.draroren.librarian.domain.model.BookNote
import com.draroren.librarian.domain.model.NoteType
import com.draroren.librarian.ui.screens.details.BookFileCategory
import com.draroren.librarian.ui.screens.details.toBookFileCategory

/**
 * Arranges a book's notes for the notes screen: the description note (if present)
 * first, then the book's own saved notes, and finally one synthetic linked-file note
 * per PDF or eBook file that no saved note links to.
 */
fun composeBookNotes(
    bookId: Int,
    bookTitle: String,
    descriptionNote: BookNote?,
    savedNotes: List<BookNote>,
    files: List<FileInfo>
): List<BookNote> {
    // A saved note counts as linking a file by its linked file name, or by its path when it has no
    // name; files are then matched against this set by name.
    val linkedNames = savedNotes
        .mapNotNull { it.linkedFileName ?: it.linkedFilePath }
        .toSet()
    val displayedSavedNotes = savedNotes.map { note ->
        if (note.noteType != NoteType.FILE_LINK) return@map note
        // Notes without a linked file name are labelled from their content.
        val fileName = note.linkedFileName ?: note.content
        note.copy(content = ebookNoteLabel(fileName, bookTitle))
    }
    // distinctBy keeps the first file per name. Files that get a generic "eBook (...)" label sort
    // before those keeping their raw name (false before true), then by path.
    val missingFiles = files
        .filter { it.name.toBookFileCategory() in setOf(BookFileCategory.Pdf, BookFileCategory.Ebook) }
        .filter { it.name !in linkedNames }
        .distinctBy { it.name }
        .sortedWith(
            compareBy<FileInfo>(
                { ebookNoteLabel(it.name, bookTitle) == it.name },
                { it.path }
            )
        )
    // Ids run -2, -3, ..., so they never equal a non-negative id; the stringId is built from book id
    // and path.
    val fileNotes = missingFiles.mapIndexed { index, file ->
        BookNote(
            id = -(index + 2),
            stringId = "ebook-$bookId-${file.path}",
            bookId = bookId,
            content = ebookNoteLabel(file.name, bookTitle),
            noteType = NoteType.FILE_LINK,
            linkedFilePath = file.path,
            linkedFileName = file.name,
            createdAt = 0L,
            updatedAt = 0L
        )
    }
    return listOfNotNull(descriptionNote) + displayedSavedNotes + fileNotes
}

fun ebookNoteLabel(filename: String, bookTitle: String): String {
    val stem = filename.substringBeforeLast('.', filename)
    val titleWords = normalizedWords(bookTitle).filter { it.length > 2 }
    val fileWords = normalizedWords(stem)
    // Every title word longer than two characters must appear in the stem. For "The Hobbit",
    // "the_hobbit_kindle.epub" gives "eBook (epub kindle)" but "hobbit.pdf" stays "hobbit.pdf".
    if (titleWords.isEmpty() || titleWords.any { it !in fileWords }) return filename

    val extension = filename.substringAfterLast('.', "").lowercase()
    val format = if (extension == "pdf") "PDF" else extension
    val isKindle = "kindle" in fileWords && extension == "epub"
    val qualifier = if (isKindle) " kindle" else ""
    return "eBook ($format$qualifier)"
}

private fun normalizedWords(value: String): Set<String> {
    // Lowercasing comes first, so the split keeps letters and digits; any other character,
    // including non-ASCII letters, separates words.
    return value.lowercase()
        .split(Regex("[^a-z0-9]+"))
        .filter { it.isNotBlank() }
        .toSet()
}
