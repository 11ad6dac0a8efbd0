/*
 * Sorts series by book count from smallest up, comparing the counts as they are.
 */
package com.draroren.librarian.data.repository

import com.draroren.librarian.data.remote.dto.SeriesDto

class SeriesBookCountAscending : Comparator<SeriesDto> {
    override fun compare(a: SeriesDto, b: SeriesDto): Int {
        return compareValues(a.bookCount, b.bookCount)
    }
}
