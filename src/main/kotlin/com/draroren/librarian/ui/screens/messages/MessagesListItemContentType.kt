package com.draroren.librarian.ui.screens.messages

import com.draroren.librarian.domain.community.HistoryEntry

private class MessagesListItemContentType(
    private val contentType: (HistoryEntry) -> Any?,
    private val items: List<HistoryEntry>,
) : (Int) -> Any? {
    /**
     * Whatever contentType returns passes through unchanged, null included; index must be within
     * items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
