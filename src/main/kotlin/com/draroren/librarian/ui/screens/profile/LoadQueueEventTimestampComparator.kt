/*
 * Sorts listening events oldest first by comparing their timestampMs values in ascending order.
 */
package com.draroren.librarian.ui.screens.profile

import com.draroren.librarian.domain.model.ListeningEvent

/** Oldest-first ordering by timestamp. */
internal class LoadQueueEventTimestampComparator : Comparator<ListeningEvent> {
    /**
     * Ties return zero, so a stable sort such as sortedWith keeps their original order.
     */
    override fun compare(a: ListeningEvent, b: ListeningEvent): Int =
        compareValues(a.timestampMs, b.timestampMs)
}
