package com.draroren.librarian.ui.screens.library

/**
 * Implements (String) -> Unit. The argument is the series name, passed on unchanged.
 */
internal class ToggleSeriesCollapsedFunction(private val viewModel: LibraryViewModel) : (String) -> Unit {
    /** Toggles whether the given series is collapsed. */
    override fun invoke(seriesName: String) {
        viewModel.toggleSeriesCollapsed(seriesName)
    }
}
