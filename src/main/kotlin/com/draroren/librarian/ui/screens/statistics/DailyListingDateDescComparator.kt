package com.draroren.librarian.ui.screens.statistics

import com.draroren.librarian.domain.model.DailyListening

/** Orders daily listening entries by date, newest first. */
internal class DailyListingDateDescComparator : Comparator<DailyListening> {
    /**
     * Passing b before a reverses the natural date order; equal dates return zero.
     */
    override fun compare(a: DailyListening, b: DailyListening): Int = compareValues(b.date, a.date)
}
