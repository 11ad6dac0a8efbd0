package com.draroren.librarian.ui.components

/**
 * Adapter for item key extraction.
 */
private class ItemKeyAdapter(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * A null item is passed to key as is; an index outside items throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
