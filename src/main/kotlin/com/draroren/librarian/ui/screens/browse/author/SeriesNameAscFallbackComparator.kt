/*
 * Orders series by name ascending; its comparison matches SeriesNameAscComparator exactly.
 */
package com.draroren.librarian.ui.screens.browse.author

import com.draroren.librarian.data.remote.dto.SeriesDto

internal class SeriesNameAscFallbackComparator : Comparator<SeriesDto> {
    override fun compare(a: SeriesDto, b: SeriesDto): Int =
        compareValues(a.name, b.name)
}
