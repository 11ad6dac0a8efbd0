/*
 * Normalizes a tag list, saves it through the repository for one book under the given scope and
 * optional group, then reflects the outcome in the view model's UI state. Only a successful "user"
 * save touches the book list and tag options; other successful scopes leave state alone, and a
 * failure sets an error message.
 */
package com.draroren.librarian.ui.screens.browse.author

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.screens.browse.mergeTagOptions

/**
 * Saves tag edits through the repository and, for user-scoped edits, updates the
 * matching standalone book and the tag options in the UI state.
 */
internal class BookTagsUpdater(
    private val tags: List<String>,
    private val viewModel: SeriesByAuthorViewModel,
    private val book: Book,
    private val scope: String,
    private val groupId: Int?,
) {
    suspend fun updateTags() {
        // Trims, drops blanks and keeps the first spelling of case-insensitive duplicates, e.g. ["
        // Sci-Fi", "sci-fi", ""] becomes ["Sci-Fi"].
        val normalizedTags = tags.map { it.trim() }.filter { it.isNotBlank() }.distinctBy { it.lowercase() }
        // The local id is used when the book has no apiId.
        val result = viewModel.bookRepository.updateBookTags(
            book.apiId ?: book.id,
            book.title,
            book.author,
            scope,
            groupId,
            normalizedTags,
        )
        if (result.isSuccess) {
            if (scope == "user") {
                val updatedBook = book.copy(
                    userTags = normalizedTags,
                    allTags = viewModel.mergeUserTagsIntoAllTags(book, normalizedTags)
                )
                val currentState = viewModel._uiState.value
                val updatedBooks = currentState.standaloneBooks.map { if (it.id == book.id) updatedBook else it }
                viewModel._uiState.value = currentState.copy(
                    standaloneBooks = updatedBooks,
                    tagOptions = mergeTagOptions(viewModel._uiState.value.tagOptions, normalizedTags)
                )
            }
        } else {
            viewModel._uiState.value = viewModel._uiState.value.copy(error = "Failed to update tags")
        }
    }
}
