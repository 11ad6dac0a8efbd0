package com.draroren.librarian.ui.screens.library.components.views

/** Returns the content type for the item at the given index. */
class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Same index contract as ItemKeyLookup: index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
