package com.draroren.librarian.ui.screens.library

internal class UpdateSearchQueryFunction(private val viewModel: LibraryViewModel) : (String) -> Unit {
    /** Passes the new search query to the view model. */
    override fun invoke(query: String) {
        // Implements (String) -> Unit, so it can be passed wherever a query-change lambda is
        // expected.
        viewModel.updateSearchQuery(query)
    }
}
