/*
 * Writes each filtered page result into the view model's UI state. It replaces the book list,
 * records whether more pages exist and clears the loading flag.
 */
package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.repository.LibraryPage

import io.github.aakira.napier.Napier

import kotlinx.coroutines.flow.FlowCollector

internal class LatestBooksCollector(private val viewModel: LibraryViewModel) :
    FlowCollector<Pair<LibraryPage, List<Book>>?> {
    override suspend fun emit(result: Pair<LibraryPage, List<Book>>?) {
        // A null result returns early and leaves the UI state untouched.
        val (page, latestBooks) = result ?: return
        viewModel._uiState.value =
            viewModel._uiState.value.copy(
                books = latestBooks,
                hasMoreBooks = page.hasMore,
                isLoading = false,
            )
        Napier.i("Books updated: ${latestBooks.size} total", tag = "LibraryViewModel")
    }
}
