/*
 * Orders series by bookCount with fewest books first, via compareValues on both counts.
 */
package com.draroren.librarian.ui.screens.browse.author

import com.draroren.librarian.data.remote.dto.SeriesDto

internal class SeriesBookCountAscComparator : Comparator<SeriesDto> {
    override fun compare(a: SeriesDto, b: SeriesDto): Int =
        compareValues(a.bookCount, b.bookCount)
}
