/*
 * Orders series by name in ascending natural order of the name values.
 */
package com.draroren.librarian.ui.screens.browse.author

import com.draroren.librarian.data.remote.dto.SeriesDto

internal class SeriesNameAscComparator : Comparator<SeriesDto> {
    override fun compare(a: SeriesDto, b: SeriesDto): Int =
        compareValues(a.name, b.name)
}
