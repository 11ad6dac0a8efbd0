package com.draroren.librarian.ui.screens.profile

/** Newest-first ordering of listening spans by start time. */
internal class ListeningSpanStartDescendingComparator : Comparator<ListeningSpan> {
    /**
     * Arguments are compared b before a, giving descending order.
     */
    override fun compare(a: ListeningSpan, b: ListeningSpan): Int =
        compareValues(b.startTimeMs, a.startTimeMs)
}
