/*
 * Adapts a collector of filter, sort and direction triples to collect LibraryUiState, emitting one
 * triple for each state and never skipping repeats.
 */
package com.draroren.librarian.ui.screens.library

internal class TripleCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<Triple<String, BookSort, SortDirection>>,
) : kotlinx.coroutines.flow.FlowCollector<LibraryUiState> {

    override suspend fun emit(value: LibraryUiState) {
        downstream.emit(Triple(value.selectedFilter, value.selectedSort, value.sortDirection))
    }
}
