/*
 * Forwards every LibraryPage that the book repository emits for a library query into the current
 * flow collector, passing the sort and direction by enum name.
 */
package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.repository.LibraryPage
import kotlinx.coroutines.flow.emitAll

internal suspend fun kotlinx.coroutines.flow.FlowCollector<LibraryPage>.emitLibraryPages(
    bookRepository: BookRepository,
    query: LibraryViewModel.LibraryQuery,
) {
    // emitAll suspends until the repository flow completes, so the caller's flow block continues
    // only after that.
    emitAll(
        bookRepository.observeLibraryBooks(
            filter = query.filter,
            sort = query.sort.name,
            sortDirection = query.sortDirection.name,
            searchQuery = query.searchQuery,
            limit = query.limit,
        ),
    )
}
