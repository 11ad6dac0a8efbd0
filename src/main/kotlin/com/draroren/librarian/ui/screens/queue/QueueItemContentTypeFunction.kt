package com.draroren.librarian.ui.screens.queue

/**
 * Content type factory for [androidx.compose.foundation.lazy.LazyListScope.itemsIndexed].
 *
 * All items share the default (null) content type.
 */
class QueueItemContentTypeFunction(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the item still throws for an out-of-range index, like the key function.
        items[index]
        return null
    }
}
