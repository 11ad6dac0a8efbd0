package com.draroren.librarian.ui.screens.statistics

/** Orders per-book day totals by listening time, largest first. */
internal class CalendarDayBookTotalComparator : Comparator<CalendarDayBookTotal> {
    /**
     * Passing b before a gives largest first; equal totals keep their input order.
     */
    override fun compare(a: CalendarDayBookTotal, b: CalendarDayBookTotal): Int =
        compareValues(b.listeningMs, a.listeningMs)
}
