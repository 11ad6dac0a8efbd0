/*
 * Adapts a per-book content-type lambda to an index-based one by looking up the book at each
 * position.
 */
package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.domain.model.Book

class LibraryScreenItemsContentTypeWrapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Book>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
