package com.draroren.librarian.ui.screens.debug

/** Maps an item index to the key of the item at that index. */
public class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must be within items' bounds, or items[index] throws.
     */
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
