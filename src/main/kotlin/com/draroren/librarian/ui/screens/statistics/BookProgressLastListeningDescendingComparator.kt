/*
 * Orders progress entries most recently listened first, taking each time from the map by local id,
 * then by remote id; entries with neither get Long.MIN_VALUE and sort last.
 */
package com.draroren.librarian.ui.screens.statistics

internal class BookProgressLastListeningDescendingComparator(
    private val lastListeningByBook: Map<Int, Long>
) : Comparator<BookProgressWithBook> {
    override fun compare(a: BookProgressWithBook, b: BookProgressWithBook): Int {
        fun tsFor(entry: BookProgressWithBook): Long {
            return lastListeningByBook[entry.localBookId]
                ?: entry.remoteBookId?.let { lastListeningByBook[it] }
                ?: Long.MIN_VALUE
        }

        return compareValues(tsFor(b), tsFor(a))
    }
}
