package com.draroren.librarian.ui.screens.timeline

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.draroren.librarian.domain.model.ListeningSegment

/**
 * Item content for the day's segment list: renders one row and toggles its selection on tap.
 */
private class SegmentItemContent(
    private val items: List<ListeningSegment>,
    private val viewModel: DayTimelineViewModel,
    private val uiState: State<DayTimelineUiState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val segment = items[index]
        // Reading uiState.value here makes this row recompose when the selection changes.
        val isSelected = segment == uiState.value.selectedSegment
        SegmentRow(segment, isSelected) {
            // Re-reads the state at tap time, so the toggle uses the selection current when
            // tapped.
            viewModel.selectSegment(if (segment == uiState.value.selectedSegment) null else segment)
        }
    }
}
