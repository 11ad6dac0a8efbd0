/*
 * Resolves a list index to the key computed for the book at that index.
 */
package com.draroren.librarian.ui.screens.playlists

import com.draroren.librarian.domain.model.Book

private class AddFromCatalogDialogKey(
    private val items: List<Book>,
    private val key: (Book) -> Any
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
