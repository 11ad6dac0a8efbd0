package com.draroren.librarian.ui.components

import com.draroren.librarian.domain.model.HistoryEventInfo

private class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<HistoryEventInfo>,
) : (Int) -> Any {

    /**
     * The index must lie within items, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
