package com.draroren.librarian.data.repository

import com.draroren.librarian.domain.model.BookNote

import kotlinx.coroutines.flow.Flow

private class NoteRepositoryImplNotesByBookFlow(
    private val source: Flow<List<com.draroren.librarian.db.Book_note>>,
    private val repository: NoteRepositoryImpl,
) : Flow<List<com.draroren.librarian.domain.model.BookNote>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<BookNote>>) {
        // Each source emission maps to exactly one output list, so an empty row list emits an
        // empty list.
        source.collect { rows ->
            collector.emit(rows.map { with(repository) { it.toDomain() } })
        }
    }
}
