package com.draroren.librarian.ui.components

import com.draroren.librarian.domain.model.HistoryEventInfo

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<HistoryEventInfo>,
) : (Int) -> Any? {

    /**
     * Turns an item-based content type function into an index lookup; the index must be in range.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
