/*
 * Orders series by book count from most to fewest by swapping the compared arguments.
 */
package com.draroren.librarian.ui.screens.browse.series

import com.draroren.librarian.data.remote.dto.SeriesDto

internal class SeriesBookCountDescendingComparator : Comparator<SeriesDto> {
    override fun compare(a: SeriesDto, b: SeriesDto) = compareValues(b.bookCount, a.bookCount)
}
