/*
 * Sorts normalized series by normalized name in descending order by swapping arguments, so any
 * null name comes last.
 */
package com.draroren.librarian.data.repository

class NormalizedSeriesNameDescending : Comparator<BookRepositoryImpl.NormalizedSeries> {
    override fun compare(a: BookRepositoryImpl.NormalizedSeries, b: BookRepositoryImpl.NormalizedSeries): Int {
        return compareValues(b.normalizedName, a.normalizedName)
    }
}
