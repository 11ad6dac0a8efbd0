/*
 * Filter-option callback that hands each chosen option straight to the view model's cycleFilter.
 */
package com.draroren.librarian.ui.screens.browse.series

import com.draroren.librarian.ui.screens.browse.BrowseFilterOption

class CycleFilterReference(
    private val viewModel: SeriesListViewModel,
) : (BrowseFilterOption) -> Unit {
    override fun invoke(option: BrowseFilterOption) {
        viewModel.cycleFilter(option)
    }
}
