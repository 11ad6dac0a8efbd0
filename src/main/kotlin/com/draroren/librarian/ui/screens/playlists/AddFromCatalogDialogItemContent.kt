/*
 * Draws one catalog search row per index and uses the shared addingBookId state to track the
 * single book whose add is in progress.
 */
package com.draroren.librarian.ui.screens.playlists

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.draroren.librarian.domain.model.Book

private class AddFromCatalogDialogItemContent(
    private val items: List<Book>,
    private val addingBookId: MutableState<Int?>,
    private val onAddBook: (Book, (Boolean) -> Unit) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val book = items[index]
        // addingBookId holds one id, so starting another add moves the progress mark to that book.
        val isAdding = this.addingBookId.value == book.id
        // Keyed on book and onAddBook so the click lambda is rebuilt only when either changes.
        val onClick = remember(book, onAddBook) {
            {
                // Marked before the call so the row shows progress at once; cleared once the
                // result is reported.
                this.addingBookId.value = book.id
                onAddBook(book) { _ ->
                    this.addingBookId.value = null
                }
            }
        }

        CatalogSearchResultRow(book, isAdding, onClick)
    }
}
