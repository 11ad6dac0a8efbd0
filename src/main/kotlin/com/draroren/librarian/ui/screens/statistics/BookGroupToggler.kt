/*
 * Wraps a ProfileViewModel as a two-string callback that toggles a book group.
 */
package com.draroren.librarian.ui.screens.statistics

import com.draroren.librarian.ui.screens.profile.ProfileViewModel

/**
 * Delegates to [ProfileViewModel.toggleBookGroup].
 */
private class BookGroupToggler(
    private val viewModel: ProfileViewModel,
) : (String, String) -> Unit {
    /**
     * Both strings pass through unchanged and in order.
     */
    override fun invoke(first: String, second: String) = viewModel.toggleBookGroup(first, second)
}
