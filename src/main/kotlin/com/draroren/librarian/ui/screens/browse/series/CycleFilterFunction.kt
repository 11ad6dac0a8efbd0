/*
 * Wraps the view model's cycleFilter as a reusable function object, so each filter option tap
 * forwards straight to it.
 */
package com.draroren.librarian.ui.screens.browse.series

import com.draroren.librarian.ui.screens.browse.BrowseFilterOption

private class CycleFilterFunction(
    private val viewModel: BookListViewModel,
) : (BrowseFilterOption) -> Unit {
    override fun invoke(option: BrowseFilterOption) { viewModel.cycleFilter(option) }
}
