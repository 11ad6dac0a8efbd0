/*
 * Orders series by name descending, with the same comparison as SeriesNameDescComparator.
 */
package com.draroren.librarian.ui.screens.browse.author

import com.draroren.librarian.data.remote.dto.SeriesDto

internal class SeriesNameDescFallbackComparator : Comparator<SeriesDto> {
    override fun compare(a: SeriesDto, b: SeriesDto): Int =
        compareValues(b.name, a.name)
}
