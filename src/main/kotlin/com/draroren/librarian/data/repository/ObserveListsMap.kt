/*
 * Adapts a flow of User_list rows into a flow of UserBookList values, collecting the source
 * through ObserveListsMapCollector with the downstream collector and repository.
 */
package com.draroren.librarian.data.repository

import com.draroren.librarian.db.User_list
import com.draroren.librarian.domain.model.UserBookList

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveListsMap(
    private val source: Flow<List<User_list>>,
    private val repository: BookListRepositoryImpl,
) : Flow<List<UserBookList>> {
    override suspend fun collect(collector: FlowCollector<List<UserBookList>>) {
        source.collect(ObserveListsMapCollector(collector, repository))
    }

}
