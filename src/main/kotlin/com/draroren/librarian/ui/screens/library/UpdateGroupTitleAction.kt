/*
 * Forwards a new title for its bound group position to the view model.
 */
package com.draroren.librarian.ui.screens.library

internal class UpdateGroupTitleAction(
    private val viewModel: SplitBookViewModel,
    private val groupIndex: Int,
) : (String) -> Unit {

    override fun invoke(title: String) {
        viewModel.updateGroupTitle(groupIndex, title)
    }
}
