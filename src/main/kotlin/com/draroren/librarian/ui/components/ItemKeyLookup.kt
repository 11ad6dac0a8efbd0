package com.draroren.librarian.ui.components

/**
 * Maps a list index to its item's key (download or history-event lists); index must lie within
 * items, or items[index] throws IndexOutOfBoundsException.
 */
class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
