/*
 * Turns a per-item content-type lambda into an index-based one by reading items[index] first.
 */
package com.draroren.librarian.ui.screens.browse.series

private class IndexedContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws instead of returning a type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
