/*
 * Sorts normalized series by normalized name in ascending order; compareValues puts any null name
 * first.
 */
package com.draroren.librarian.data.repository

class NormalizedSeriesNameAscending : Comparator<BookRepositoryImpl.NormalizedSeries> {
    override fun compare(a : BookRepositoryImpl.NormalizedSeries, b : BookRepositoryImpl.NormalizedSeries) : Int {
        return compareValues(a.normalizedName, b.normalizedName)
    }
}
