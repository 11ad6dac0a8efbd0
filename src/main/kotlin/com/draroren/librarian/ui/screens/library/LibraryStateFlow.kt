/*
 * Turns a flow of LibraryUiState into a flow of filter, sort and direction triples by wrapping
 * each downstream collector in a TripleCollector.
 */
package com.draroren.librarian.ui.screens.library

import kotlinx.coroutines.flow.Flow

internal class LibraryStateFlow(
    private val upstream: Flow<LibraryUiState>,
) : Flow<Triple<String, BookSort, SortDirection>> {

    override suspend fun collect(
        collector: kotlinx.coroutines.flow.FlowCollector<Triple<String, BookSort, SortDirection>>,
    ) {
        upstream.collect(TripleCollector(collector))
    }
}
