/*
 * Compares listening events so that sorting puts the oldest first.
 */
package com.draroren.librarian.ui.screens.profile

import com.draroren.librarian.domain.model.ListeningEvent

/** Oldest-first ordering by timestamp. */
internal class ListeningEventTimestampComparator : Comparator<ListeningEvent> {
    /**
     * Equal timestamps yield zero, so a stable sort keeps their prior order.
     */
    override fun compare(a: ListeningEvent, b: ListeningEvent): Int =
        compareValues(a.timestampMs, b.timestampMs)
}
