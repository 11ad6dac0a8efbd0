/*
 * Renders one lazy-list item per index: the third-party book at that index as a row, marked by its
 * entry in the shared added-books map, with an add action sent to the view model, then a divider.
 */
package com.draroren.librarian.ui.screens.browse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import com.draroren.librarian.domain.backend.ThirdPartyBook
import com.draroren.librarian.domain.model.Book

/** Item content callback: third-party book row + divider. */
internal class ThirdPartyBookItemContent(
    private val items: List<ThirdPartyBook>,
    private val viewModel: ThirdPartyBrowseViewModel?,
    private val addedBooksState: State<Map<String, Book>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val book = items[index]
        // Reading the state here recomposes the item whenever the added-books map changes.
        val addedBooksValue by addedBooksState
        // With a null view model the add action does nothing.
        ThirdPartyBookRow(
            book = book,
            isAdded = addedBooksValue[book.id],
            onAdd = { viewModel?.addToLibrary(book) },
        )
        HorizontalDivider()
    }
}
