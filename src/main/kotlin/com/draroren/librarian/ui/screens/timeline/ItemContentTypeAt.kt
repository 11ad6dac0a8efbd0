/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.draroren.librarian.ui.screens.timeline

private class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
