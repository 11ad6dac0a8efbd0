/*
 * Turns a per-item content type function into an index-based lookup over a fixed list.
 */
package com.draroren.librarian.ui.screens.player

private class ThemeItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
