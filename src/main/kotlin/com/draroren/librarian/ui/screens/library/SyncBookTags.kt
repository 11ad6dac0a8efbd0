/*
 * Sends a book's tag list, tag scope and optional group id to the book API.
 */
package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.domain.model.Book

import io.github.aakira.napier.Napier

internal suspend fun syncBookTags(
    bookApi: BookApi,
    book: Book,
    tagScope: String,
    groupId: Int?,
    tags: List<String>,
) {
    // A failed update is only logged as a warning, and the function returns normally either way.
    bookApi.updateBookTags(
        book.apiId, book.title, book.author,
        tagScope, groupId, tags,
    ).onFailure { error ->
        Napier.w("Failed to sync tags: ${error.message}", tag = "LibraryScreen")
    }
}
