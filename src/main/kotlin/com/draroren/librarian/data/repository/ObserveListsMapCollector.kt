/*
 * Converts each upstream batch of list rows into domain lists through the repository and forwards
 * one mapped list per batch downstream.
 */
package com.draroren.librarian.data.repository

import com.draroren.librarian.db.User_list
import com.draroren.librarian.domain.model.UserBookList

import kotlinx.coroutines.flow.FlowCollector

internal class ObserveListsMapCollector(
    private val collector: FlowCollector<List<UserBookList>>,
    private val repository: BookListRepositoryImpl,
) : FlowCollector<List<User_list>> {
    override suspend fun emit(value: List<User_list>) {
        collector.emit(value.map { with(repository) { it.toDomain() } })
    }

}
