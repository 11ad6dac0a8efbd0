/*
 * Adapts an item-based key function into one that looks items up by index.
 */
package com.draroren.librarian.ui.screens.library.components.views

class FolderBrowserItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = key(items[i])
}
