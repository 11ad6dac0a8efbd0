/*
 * Turns a per-book key lambda into an index-based one by reading the book at each position.
 */
package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.domain.model.Book

class LibraryScreenItemsKeyWrapper(
    private val key: (Any?) -> Any,
    private val items: List<Book>
) : (Int) -> Any {
    override fun invoke(idx: Int): Any = key(items[idx])
}
