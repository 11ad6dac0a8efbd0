/*
 * Adapts a per-bookmark content-type function into a lookup by position in a fixed bookmark list.
 */
package com.draroren.librarian.ui.components

import com.draroren.librarian.domain.model.Bookmark

class PlayerHistoryItemsContentType(
    private val contentType: (Bookmark) -> Any?,
    private val items: List<Bookmark>,
) : (Int) -> Any? {
    /**
     * An index outside the list's bounds throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
