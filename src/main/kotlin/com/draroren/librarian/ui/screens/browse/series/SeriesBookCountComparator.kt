/*
 * Orders series by book count from fewest to most, using compareValues on bookCount.
 */
package com.draroren.librarian.ui.screens.browse.series

import com.draroren.librarian.data.remote.dto.SeriesDto

internal class SeriesBookCountComparator : Comparator<SeriesDto> {
    override fun compare(a: SeriesDto, b: SeriesDto) = compareValues(a.bookCount, b.bookCount)
}
