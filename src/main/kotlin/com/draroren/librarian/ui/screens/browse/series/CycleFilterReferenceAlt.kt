/*
 * Same as the other filter callback: each option passed in goes directly to cycleFilter on the
 * view model.
 */
package com.draroren.librarian.ui.screens.browse.series

import com.draroren.librarian.ui.screens.browse.BrowseFilterOption

class CycleFilterReferenceAlt(
    private val viewModel: SeriesListViewModel,
) : (BrowseFilterOption) -> Unit {
    override fun invoke(option: BrowseFilterOption) {
        viewModel.cycleFilter(option)
    }
}
