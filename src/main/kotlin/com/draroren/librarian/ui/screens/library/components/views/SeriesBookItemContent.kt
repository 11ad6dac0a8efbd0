/*
 * Renders one book row of a lazy list, taking the Book from an untyped shared item list by index.
 * Click, long-click and checkbox handlers are wrapped in remembered action objects keyed on their
 * inputs. Selection and deletion state come only from the id sets passed to the constructor, so a
 * new instance is needed for the row to show changed sets.
 */
package com.draroren.librarian.ui.screens.library.components.views

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.screens.library.BookSort
import com.draroren.librarian.ui.screens.library.components.items.LibraryBookListItemContent

/** Renders a single book row with selection and click handling. */
class SeriesBookItemContent(
    private val items: List<Any?>,
    private val isSelectionMode: Boolean,
    private val onSelectionToggle: (Book) -> Unit,
    private val onBookLongClick: (Book) -> Unit,
    private val onBookClick: (Book) -> Unit,
    private val selectedBookIds: Set<Int>,
    private val deletingBookIds: Set<Int>
) {
    /**
     * Called once per list position; index must lie within items, or the list lookup throws.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Throws ClassCastException unless the element at index is a Book, including when it is
        // null.
        val book = items[index] as Book
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(
                    onLongClick = remember(isSelectionMode, onSelectionToggle, book, onBookLongClick) {
                        BookLongClickAction(isSelectionMode, onSelectionToggle, book, onBookLongClick)
                    },
                    onClick = remember(isSelectionMode, onSelectionToggle, book, onBookClick) {
                        BookClickAction(isSelectionMode, onSelectionToggle, book, onBookClick)
                    }
                )
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The checkbox shows only in selection mode; its checked state comes from
            // selectedBookIds, not local state.
            if (isSelectionMode) {
                // Toggling the box passes this row's book to the same onSelectionToggle callback.
                Checkbox(
                    checked = selectedBookIds.contains(book.id),
                    onCheckedChange = remember(onSelectionToggle, book) { CheckboxToggleAction(onSelectionToggle, book) }
                )
            }
            // The sort mode is always TITLE here, and the row shows as deleting exactly when its
            // book id is in deletingBookIds.
            LibraryBookListItemContent(
                book = book,
                sortMode = BookSort.TITLE,
                isDeleting = deletingBookIds.contains(book.id)
            )
        }
        // The divider follows every row, including the last.
        HorizontalDivider()
    }
}
