/*
 * Draws one split group as a lazy list item: it picks the group from the given list by position,
 * takes the total group count from the current state, and hands the card remembered callbacks
 * bound to that position.
 */
package com.draroren.librarian.ui.screens.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

class SplitBookItemContent(
    private val items: List<SplitGroupUi>,
    private val viewModel: SplitBookViewModel,
    private val uiState: State<SplitBookState>,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, groupIndex: Int) {
        val group = items[groupIndex]
        // Reading the State value here subscribes this item to recomposition whenever the state
        // changes.
        val groupCount = uiState.value.groups.size
        // Callbacks are recreated only when the view model or the group position changes
        val onTitleChange = remember(viewModel, groupIndex) {
            UpdateGroupTitleAction(viewModel, groupIndex)
        }
        val onMoveFileUp = remember(viewModel, groupIndex) {
            MoveFileUpAction(viewModel, groupIndex)
        }
        val onMoveFileDown = remember(viewModel, groupIndex) {
            MoveFileDownAction(viewModel, groupIndex)
        }
        SplitGroupCard(groupIndex, groupCount, group, onTitleChange, onMoveFileUp, onMoveFileDown)
    }
}
