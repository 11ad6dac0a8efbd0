package com.draroren.librarian.ui.screens.library.components.views

/** Returns the key for the item at the given index. */
class ItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException for an index outside items; null elements reach key
     * unchanged.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
