/*
 * Turns a list index into a content type by applying contentType to that item.
 */
package com.draroren.librarian.ui.components

/**
 * Adapter for content type extraction.
 */
private class ItemContentTypeAdapter(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
