/*
 * Exposes the view model's sort-direction toggle as a plain () -> Unit callback.
 */
package com.draroren.librarian.ui.screens.library

internal class ToggleSortDirectionFunction(private val viewModel: LibraryViewModel) : () -> Unit {
    /** Toggles the sort direction. */
    override fun invoke() {
        viewModel.toggleSortDirection()
    }
}
