/*
 * Maps a list index to that item's key by applying key to items[index].
 */
package com.draroren.librarian.ui.screens.library.components.views

private class FolderBrowserViewItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
