/*
 * Turns a per-series key function into an index-based lookup over a fixed list.
 */
package com.draroren.librarian.ui.screens.browse.series

import com.draroren.librarian.data.remote.dto.SeriesDto

private class SeriesItemKey(
    private val key: (SeriesDto) -> Any,
    private val items: List<SeriesDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
