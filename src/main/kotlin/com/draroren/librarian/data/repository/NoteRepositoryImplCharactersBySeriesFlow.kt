package com.draroren.librarian.data.repository

import com.draroren.librarian.domain.model.BookCharacter

import kotlinx.coroutines.flow.Flow

private class NoteRepositoryImplCharactersBySeriesFlow(
    private val source: Flow<List<com.draroren.librarian.db.Book_character>>,
    private val repository: NoteRepositoryImpl,
) : Flow<List<com.draroren.librarian.domain.model.BookCharacter>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<BookCharacter>>) {
        // Every collect call collects the source anew, and each row list is mapped and emitted
        // once, in order.
        source.collect { rows ->
            collector.emit(rows.map { with(repository) { it.toDomain() } })
        }
    }
}
