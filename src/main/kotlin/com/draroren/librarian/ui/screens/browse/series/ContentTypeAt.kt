/*
 * Adapts a per-item content-type function into a lookup by index over a fixed item list.
 */
package com.draroren.librarian.ui.screens.browse.series

class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
