/*
 * Sorts series by first author, lowercased in the root locale; a series with no authors sorts
 * first as empty.
 */
package com.draroren.librarian.data.repository

import com.draroren.librarian.data.remote.dto.SeriesDto
import java.util.Locale

class SeriesFirstAuthorAscending : Comparator<SeriesDto> {
    override fun compare(a: SeriesDto, b: SeriesDto): Int {
        return compareValues(a.authors.firstOrNull()?.lowercase(Locale.ROOT) ?: "", b.authors.firstOrNull()?.lowercase(Locale.ROOT) ?: "")
    }
}
