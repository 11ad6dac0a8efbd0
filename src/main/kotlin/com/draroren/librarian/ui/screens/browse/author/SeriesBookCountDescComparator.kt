/*
 * Orders series by bookCount with most books first by swapping the compared operands.
 */
package com.draroren.librarian.ui.screens.browse.author

import com.draroren.librarian.data.remote.dto.SeriesDto

internal class SeriesBookCountDescComparator : Comparator<SeriesDto> {
    override fun compare(a: SeriesDto, b: SeriesDto): Int =
        compareValues(b.bookCount, a.bookCount)
}
