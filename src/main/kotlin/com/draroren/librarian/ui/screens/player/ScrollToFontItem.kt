/*
 * Animates to the font at pos past fontListStartIndex. For example, start 3 and pos 2 scroll to
 * item 5.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToFontItem(listState: LazyListState, fontListStartIndex: Int, pos: Int) {
    listState.animateScrollToItem(fontListStartIndex + pos)
}
