/*
 * Maps a list index to the content type of the book at that index.
 */
package com.draroren.librarian.ui.screens.playlists

import com.draroren.librarian.domain.model.Book

private class AddFromCatalogDialogContentType(
    private val items: List<Book>,
    private val contentType: (Book) -> Any?
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
