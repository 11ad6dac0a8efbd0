/*
 * Converts a per-item grid span lambda into the index-based form a lazy grid uses. It passes the
 * span scope through unchanged, so index 3 resolves to items[3] before span runs.
 */
package com.draroren.librarian.ui.screens.library

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.draroren.librarian.domain.model.Book

class LibraryScreenItemsSpanWrapper(
    private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
    private val items: List<Book>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, idx: Int): GridItemSpan = span(scope, items[idx])
}
