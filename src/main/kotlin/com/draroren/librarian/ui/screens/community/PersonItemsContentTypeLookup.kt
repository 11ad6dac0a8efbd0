/*
 * Maps a lazy-list index to the content type of the item at that index.
 */
package com.draroren.librarian.ui.screens.community

internal class PersonItemsContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
