/*
 * Turns a per-item span function into an index-based one by looking up the item and calling span
 * with the same grid span scope.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ItemSpanAt(private val span: LazyGridItemSpanScope.(Any) -> GridItemSpan, private val items: List<Any>) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(maxLineSpan: LazyGridItemSpanScope, index: Int) = span(maxLineSpan, items[index])
}
