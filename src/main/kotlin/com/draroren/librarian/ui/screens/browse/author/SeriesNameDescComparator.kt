/*
 * Orders series by name from last to first in the names' natural order.
 */
package com.draroren.librarian.ui.screens.browse.author

import com.draroren.librarian.data.remote.dto.SeriesDto

// Descending = ascending comparator with operands swapped.
internal class SeriesNameDescComparator : Comparator<SeriesDto> {
    override fun compare(a: SeriesDto, b: SeriesDto): Int =
        compareValues(b.name, a.name)
}
