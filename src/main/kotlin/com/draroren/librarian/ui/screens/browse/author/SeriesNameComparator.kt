/*
 * Orders series by name ascending, the same comparison as SeriesNameAscComparator.
 */
package com.draroren.librarian.ui.screens.browse.author

import com.draroren.librarian.data.remote.dto.SeriesDto

internal class SeriesNameComparator : Comparator<SeriesDto> {
    override fun compare(a: SeriesDto, b: SeriesDto): Int =
        compareValues(a.name, b.name)
}
