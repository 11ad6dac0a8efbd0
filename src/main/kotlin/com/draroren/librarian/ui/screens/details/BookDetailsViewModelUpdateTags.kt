/*
 * Updates a book's tags: user-scope tags change the local store and UI state first, then the
 * remote update runs and, on success, the visible tags are refetched into the UI. Failures are
 * only logged, leaving any local change in place.
 */
package com.draroren.librarian.ui.screens.details

import com.draroren.librarian.domain.model.Book

import io.github.aakira.napier.Napier

internal suspend fun BookDetailsViewModel.updateTags(
    scope: String,
    book: Book,
    tags: List<String>,
    current: BookDetailsUiState.Success,
    groupId: Int?
) {
    // Only user-scope tags are applied locally right away. Other scopes appear only after the
    // refetch below.
    if (scope == "user") {
        val updated = book.copy(userTags = tags)
        localBookRepository.updateBookLocally(updated)
        _uiState.value = current.copy(book = updated, tags = tags)
    }
    remoteBookRepository.updateBookTags(
        book.apiId,
        book.title,
        book.author,
        scope,
        groupId,
        tags
    )
        .onSuccess {
            bookApi.getBookTags(book.apiId, book.title, book.author)
                .onSuccess { tagsResponse ->
                    _uiState.value.let { state ->
                        if (state is BookDetailsUiState.Success) {
                            // State is re-read rather than reusing current, so changes made while
                            // the requests ran are kept; non-Success states are left alone.
                            _uiState.value = state.copy(tags = tagsResponse.visibleBookTags())
                        }
                    }
                }
                .onFailure { Napier.w("Failed to refresh book tags", it, "BookDetailsViewModel") }
        }
        .onFailure { Napier.w("Failed to sync book tags", it, "BookDetailsViewModel") }
}
