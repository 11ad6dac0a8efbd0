/*
 * Orders listening days newest date first by comparing b's date to a's.
 */
package com.draroren.librarian.ui.screens.statistics

internal class BookListeningDayDateComparator : Comparator<BookListeningDay> {
    override fun compare(a: BookListeningDay, b: BookListeningDay): Int {
        return compareValues(b.date, a.date)
    }
}
