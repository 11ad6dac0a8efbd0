package com.draroren.librarian.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.draroren.librarian.domain.model.Book

// Per-item body of the book collection list.
//
// The per-item callbacks are remember()ed per book and callback, so each
// row gets stable lambdas and can be skipped on recomposition.
internal class BookCollectionItem(
    private val items: List<Book>,
    private val onBookClick: (Book) -> Unit,
    private val onBookLongClick: (Book) -> Unit,
    private val onBookSuggestEdit: ((Book) -> Unit)?,
    private val onDownloadDirectoryNotSet: ((String) -> Unit)?,
) {
    /**
     * The scope parameter is never read; only index selects the row.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this throws.
        val book = items[index]
        // onDownloadDirectoryNotSet is passed through unchanged with no per-row wrapper. A null
        // onBookSuggestEdit stays null.
        BookListItem(
            book = book,
            // Recreated only when this book or the callback changes.
            onClick = remember(onBookClick, book) { { onBookClick(book) } },
            onLongClick = remember(onBookLongClick, book) { { onBookLongClick(book) } },
            onSuggestEdit =
                onBookSuggestEdit?.let { suggestEdit ->
                    remember(suggestEdit, book) { { suggestEdit(book) } }
                },
            onDownloadDirectoryNotSet =
                onDownloadDirectoryNotSet,
        )
    }
}
