/*
 * Maps a list index to its bookmark's key through the supplied key function.
 */
package com.draroren.librarian.ui.components

import com.draroren.librarian.domain.model.Bookmark

class PlayerHistoryItemsKey(
    private val key: ((Bookmark) -> Any),
    private val items: List<Bookmark>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
