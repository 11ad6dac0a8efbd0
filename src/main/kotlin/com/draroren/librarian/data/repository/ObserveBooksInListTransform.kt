package com.draroren.librarian.data.repository

import com.draroren.librarian.db.User_list_item
import com.draroren.librarian.domain.model.Book

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

// Runs every upstream value through a repository-aware collector that emits the books.
internal fun BookListRepositoryImpl.observeBooksInListTransform(source: Flow<List<User_list_item>>): Flow<List<Book>> = flow {
    // Upstream is collected only when this flow is collected, once per downstream collector.
    source.collect(BooksInListCollector(this, this@observeBooksInListTransform))
}
