/*
 * Orders series by name in ascending natural order, using compareValues on name.
 */
package com.draroren.librarian.ui.screens.browse.series

import com.draroren.librarian.data.remote.dto.SeriesDto

internal class SeriesNameComparator : Comparator<SeriesDto> {
    override fun compare(a: SeriesDto, b: SeriesDto) = compareValues(a.name, b.name)
}
