/*
 * Models the book details screen as loading, a loaded book with its files, optional finish date
 * and tags, or an error carrying a message and diagnostic text.
 */
package com.draroren.librarian.ui.screens.details

import com.draroren.librarian.domain.model.AudioFileInfo
import com.draroren.librarian.domain.model.Book
import kotlinx.datetime.LocalDate

sealed class BookDetailsUiState {
    object Loading : BookDetailsUiState()
    /**
     * tags defaults to book.userTags, so copy(tags = ...) changes the shown tags while book stays
     * unchanged.
     */
    data class Success(
        val book: Book,
        val audioFiles: List<AudioFileInfo> = emptyList(),
        val nonAudioFiles: List<BookFile> = emptyList(),
        val estimatedFinishDate: LocalDate? = null,
        val tags: List<String> = book.userTags
    ) : BookDetailsUiState()
    data class Error(val message: String, val diagnostic: String) : BookDetailsUiState()
}
