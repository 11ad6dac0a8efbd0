/*
 * Shows a lazy vertical list whose rows come from the caller's content lambda, with a letter bar
 * overlaid at the right edge once a letter function is given and the item count reaches a
 * threshold. Picking a letter searches the items list for the first match and scrolls the shared
 * list state to that index. If nothing matches, the letter is passed to the optional callback
 * instead. Because the scroll target is an index into items, content should emit one row per item
 * in the same order.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.draroren.librarian.ui.theme.LibrarianTheme
import kotlinx.coroutines.launch

/**
 * With 49 items the bar stays hidden and with 50 it appears, provided getLetter is non-null.
 */
private const val FAST_SCROLL_MIN_ITEMS = 50

/**
 * Vertical list with optional fast-scroll letter bar on the right.
 * Use for screens with many items (e.g. 50+). Pass [getLetter] to enable the scrollbar and jump-to-letter behavior.
 */
@Composable
fun <T> FastScrollListContent(
    items: List<T>,
    modifier: Modifier = Modifier,
    getLetter: ((T) -> Char?)? = null,
    onJumpToLetter: ((Char) -> Unit)? = null,
    listState: LazyListState = rememberLazyListState(),
    contentPadding: PaddingValues = PaddingValues(horizontal = 0.dp, vertical = 16.dp),
    verticalSpacing: Dp = 8.dp,
    endPaddingForScrollBar: Dp = 16.dp,
    content: LazyListScope.() -> Unit
) {
    // Scrolling suspends, so the tap handler launches it in this composition-bound scope.
    val scope = rememberCoroutineScope()
    val showFastScroll = getLetter != null && items.size >= FAST_SCROLL_MIN_ITEMS

    Box(modifier = modifier.fillMaxSize()) {
        LazyColumn(
            state = listState,
            modifier = Modifier
                .fillMaxSize()
                .padding(end = if (showFastScroll) 48.dp else endPaddingForScrollBar),
            contentPadding = contentPadding,
            verticalArrangement = Arrangement.spacedBy(verticalSpacing),
            content = content
        )
        if (showFastScroll) {
            // The keys rebuild the handler whenever the list, the lookup or the state changes, so
            // it never searches stale items.
            val scrollToLetter: (Char) -> Unit = remember(items, scope, getLetter, onJumpToLetter, listState) {
                { letter: Char ->
                    val idx = if (letter == '#') {
                        // '#' matches the first item whose key is a digit, symbol or other
                        // non-letter. Items with a null key are skipped.
                        items.indexOfFirst { item ->
                            val c = getLetter(item)?.uppercaseChar()
                            c != null && !c.isLetter()
                        }
                    } else {
                        items.indexOfFirst { item ->
                            val c = getLetter(item)?.uppercaseChar()
                            // Item keys are uppercased but the selected letter is not, so a
                            // lowercase selection never matches.
                            c == letter
                        }
                    }
                    if (idx >= 0) {
                        scope.launch { listState.scrollToItem(idx) }
                    } else if (letter != '#') {
                        onJumpToLetter?.invoke(letter)
                    }
                }
            }
            FastScrollLetterBar(
                onLetterSelected = scrollToLetter,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 4.dp)
            )
        }
    }
}

@Preview
@Composable
private fun FastScrollListContentPreview() {
    LibrarianTheme {
        FastScrollListContent(
            items = listOf("Apple", "Banana", "Cherry", "Date", "Elderberry"),
            getLetter = { it.first() }
        ) {
            items(5) { index ->
                Text(
                    text = "Item $index",
                    modifier = Modifier.padding(16.dp)
                )
            }
        }
    }
}
