/*
 * Turns a per-item key lambda into an index-based one by reading items[index].
 */
package com.draroren.librarian.ui.screens.browse.series

private class IndexedKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(items[index])
}
