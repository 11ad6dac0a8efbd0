/*
 * Serves as the result of a Compose DisposableEffect. When the effect leaves composition or its
 * keys change, it passes the list's first visible index and offset to saveScrollState.
 */
package com.draroren.librarian.ui.screens.browse.author

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult

class ScrollStateSaver(
    private val viewModel: SeriesByAuthorViewModel,
    private val listState: LazyListState,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.saveScrollState(
            listState.firstVisibleItemIndex,
            listState.firstVisibleItemScrollOffset,
        )
    }
}
