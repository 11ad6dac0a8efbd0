/*
 * Renders one book row of the library list for a given index. It looks up the book and builds
 * click, long-click and checkbox callbacks from mutable states passed in at construction. It then
 * draws the row followed by a divider. Selection mode, selected IDs and the UI state are read
 * during composition, so changes to them recompose the row.
 */
package com.draroren.librarian.ui.screens.library

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.screens.library.components.items.LibraryBookListItemContent

// LazyList items builder
class LibraryScreenItemContent(
    private val items: List<Book>,
    private val navController: NavController,
    private val isSelectionMode: MutableState<Boolean>,
    private val showSearchPopup: MutableState<Boolean>,
    private val selectedBookIds: MutableState<Set<Int>>,
    private val bookContextMenuBook: MutableState<Book?>,
    private val uiState: State<LibraryUiState>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index is used directly as a position in items, so it must lie within the list's
        // bounds.
        val book = items[index]

        // Remembered per book and controller, so the same lambda instance survives recomposition;
        // a different book at this index yields a fresh callback.
        val onClick =
            remember(book, navController) {
                bookOnClick(book, navController, isSelectionMode, showSearchPopup, selectedBookIds)
            }
        // Keyed only on book, because the captured states are private vals that stay the same
        // objects for this builder's lifetime.
        val onLongClick =
            remember(book) {
                bookRowClick(
                    book,
                    isSelectionMode,
                    showSearchPopup,
                    selectedBookIds,
                    bookContextMenuBook
                )
            }

        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .combinedClickable(onClick = onClick, onLongClick = onLongClick)
                    .padding(horizontal = 0.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The checkbox appears only while selection mode is on, so toggling that state adds or
            // removes this leading column.
            if (isSelectionMode.value) {
                val isSelected = selectedBookIds.value.contains(book.id)
                val onCheckedChange =
                    remember(book) {
                        BookSelectionChange(
                            book,
                            isSelectionMode,
                            showSearchPopup,
                            selectedBookIds
                        )
                    }
                Checkbox(
                    checked = isSelected,
                    onCheckedChange = onCheckedChange
                )
            }
            // The deleting and notes flags come from ID sets in the UI state: a book with id 5
            // shows as deleting while 5 is in deletingBookIds.
            LibraryBookListItemContent(
                book = book,
                sortMode = uiState.value.selectedSort,
                isDeleting = uiState.value.deletingBookIds.contains(book.id),
                hasNotes = uiState.value.booksWithNotes.contains(book.id)
            )
        }
        // Emitted outside the Row, so every item, the last one included, ends with a divider line.
        HorizontalDivider()
    }
}
