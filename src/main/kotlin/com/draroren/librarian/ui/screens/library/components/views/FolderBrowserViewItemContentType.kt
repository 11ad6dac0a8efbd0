/*
 * Turns a per-item content-type function into a per-index one by reading items[index] first.
 */
package com.draroren.librarian.ui.screens.library.components.views

private class FolderBrowserViewItemContentType(
    private val contentType: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
