package com.draroren.librarian.ui.screens.library

/**
 * Implements (BookSort) -> Unit, so it can be passed wherever a sort callback lambda is expected.
 */
internal class SetSortFunction(private val viewModel: LibraryViewModel) : (BookSort) -> Unit {
    /** Applies the chosen sort to the library. */
    override fun invoke(sort: BookSort) {
        viewModel.setSort(sort)
    }
}
