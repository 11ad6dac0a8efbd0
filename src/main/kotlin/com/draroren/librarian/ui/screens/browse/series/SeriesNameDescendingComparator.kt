/*
 * Orders series by name in descending order by swapping the compared arguments.
 */
package com.draroren.librarian.ui.screens.browse.series

import com.draroren.librarian.data.remote.dto.SeriesDto

internal class SeriesNameDescendingComparator : Comparator<SeriesDto> {
    override fun compare(a: SeriesDto, b: SeriesDto) = compareValues(b.name, a.name)
}
