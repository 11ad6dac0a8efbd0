/*
 * Sorts series by book count from largest down, swapping the arguments to compareValues.
 */
package com.draroren.librarian.data.repository

import com.draroren.librarian.data.remote.dto.SeriesDto

class SeriesBookCountDescending : Comparator<SeriesDto> {
    override fun compare(a: SeriesDto, b: SeriesDto): Int {
        return compareValues(b.bookCount, a.bookCount)
    }
}
