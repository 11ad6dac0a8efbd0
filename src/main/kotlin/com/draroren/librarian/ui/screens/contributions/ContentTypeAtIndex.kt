/*
 * Maps a list index to its item's content type; an index outside the list throws.
 */
package com.draroren.librarian.ui.screens.contributions

private class ContentTypeAtIndex(val contentType: (Any?) -> Any?, private val items: List<*>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
