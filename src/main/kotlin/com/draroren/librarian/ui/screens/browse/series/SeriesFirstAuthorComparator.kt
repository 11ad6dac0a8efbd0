/*
 * Orders series by first listed author; a series with no authors compares as an empty string,
 * ahead of named ones.
 */
package com.draroren.librarian.ui.screens.browse.series

import com.draroren.librarian.data.remote.dto.SeriesDto

internal class SeriesFirstAuthorComparator : Comparator<SeriesDto> {
    override fun compare(a: SeriesDto, b: SeriesDto) =
        compareValues(a.authors.firstOrNull() ?: "", b.authors.firstOrNull() ?: "")
}
