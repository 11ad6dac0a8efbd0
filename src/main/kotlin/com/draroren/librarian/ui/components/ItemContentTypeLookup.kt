package com.draroren.librarian.ui.components

/**
 * Maps a list index to its item's content type (download or history-event lists); an
 * out-of-range index throws.
 */
class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
