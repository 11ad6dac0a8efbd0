/*
 * Turns a per-item key function into an index lookup; an index outside items throws.
 */
package com.draroren.librarian.ui.screens.browse.series

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
