package com.draroren.librarian.ui.screens.messages

import com.draroren.librarian.domain.community.HistoryEntry

private class MessagesListItemKey(
    private val key: (HistoryEntry) -> Any,
    private val items: List<HistoryEntry>,
) : (Int) -> Any {
    /**
     * The key comes from the entry, not the position; index must be within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
