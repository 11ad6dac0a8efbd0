/*
 * Adapts an item-based content-type function into one that looks items up by index.
 */
package com.draroren.librarian.ui.screens.library.components.views

class FolderBrowserItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
