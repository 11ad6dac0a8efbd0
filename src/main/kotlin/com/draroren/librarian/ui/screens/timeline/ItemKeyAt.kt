/*
 * Turns a per-item key function into an index lookup.
 */
package com.draroren.librarian.ui.screens.timeline

private class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Index must lie within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
