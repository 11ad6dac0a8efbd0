package com.draroren.librarian.ui.screens.queue

/**
 * Key factory for [androidx.compose.foundation.lazy.LazyListScope.itemsIndexed] that passes
 * the index and the item at that index to [key].
 */
class QueueItemKeyFunction(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException instead of producing a key.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
