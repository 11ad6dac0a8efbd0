package com.draroren.librarian.ui.screens.timeline

import com.draroren.librarian.domain.model.ListeningSegment

/**
 * Reference form of `viewModel::selectSegment` (a bound member reference).
 */
private class SelectSegmentReference(
    private val viewModel: DayTimelineViewModel,
) : (ListeningSegment?) -> Unit {
    /**
     * Forwards every call, including null, unchanged to viewModel.selectSegment.
     */
    override fun invoke(segment: ListeningSegment?) = viewModel.selectSegment(segment)
}
