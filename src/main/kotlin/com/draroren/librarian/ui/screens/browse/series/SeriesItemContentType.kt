/*
 * Turns a per-series content-type function into an index-based lookup.
 */
package com.draroren.librarian.ui.screens.browse.series

import com.draroren.librarian.data.remote.dto.SeriesDto

private class SeriesItemContentType(
    private val contentType: (SeriesDto) -> Any?,
    private val items: List<SeriesDto>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
