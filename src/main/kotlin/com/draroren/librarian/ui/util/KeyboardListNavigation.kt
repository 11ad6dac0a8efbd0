/*
 * Routes keyboard scroll commands to the lazy list or grid that last registered for each axis.
 * KeyboardListNavigation keeps at most one handler per orientation, and handle reports false when
 * none is set so the caller can treat the key some other way. The two public composables turn a
 * LazyListState or LazyGridState into lambdas for viewport size, item count and scroll-to-item,
 * then hand them to one private composable. That composable registers a handler in a
 * DisposableEffect, runs each command on a coroutine scope tied to the composition, and
 * unregisters on dispose.
 */
package com.draroren.librarian.ui.util

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberCoroutineScope
import kotlin.math.max
import kotlinx.coroutines.launch

object KeyboardListNavigation {
    private var verticalHandler: ((KeyboardListCommand) -> Unit)? = null
    private var horizontalHandler: ((KeyboardListCommand) -> Unit)? = null

    /**
     * Returns true as soon as the command is handed over; the scroll itself runs later in a
     * launched coroutine.
     */
    fun handle(orientation: Orientation, command: KeyboardListCommand): Boolean {
        val handler = when (orientation) {
            Orientation.Vertical -> verticalHandler
            Orientation.Horizontal -> horizontalHandler
        } ?: return false
        handler(command)
        return true
    }

    /**
     * The returned callback clears the slot only if it still holds this exact handler (===), so
     * disposing an older registration cannot remove a newer one that replaced it.
     */
    fun register(orientation: Orientation, handler: (KeyboardListCommand) -> Unit): () -> Unit {
        when (orientation) {
            Orientation.Vertical -> verticalHandler = handler
            Orientation.Horizontal -> horizontalHandler = handler
        }
        return {
            if (orientation == Orientation.Vertical && verticalHandler === handler) {
                verticalHandler = null
            }
            if (orientation == Orientation.Horizontal && horizontalHandler === handler) {
                horizontalHandler = null
            }
        }
    }
}

@Composable
fun RegisterKeyboardListNavigation(
    state: LazyListState,
    orientation: Orientation
) {
    // A lambda, so the size is read when a command arrives and reflects the current layout, not
    // the one at composition.
    val viewportSize = {
        if (orientation == Orientation.Vertical) {
            state.layoutInfo.viewportSize.height
        } else {
            state.layoutInfo.viewportSize.width
        }
    }
    val totalItemsCount = { state.layoutInfo.totalItemsCount }
    val scrollToItem: suspend (Int) -> Unit = { state.scrollToItem(it) }
    RegisterKeyboardScrollNavigation(
        scrollableState = state,
        orientation = orientation,
        viewportSize = viewportSize,
        totalItemsCount = totalItemsCount,
        scrollToItem = scrollToItem
    )
}

@Composable
fun RegisterKeyboardListNavigation(
    state: LazyGridState,
    orientation: Orientation
) {
    // Same axis choice as the list variant: height for vertical, width for horizontal.
    val viewportSize = {
        if (orientation == Orientation.Vertical) {
            state.layoutInfo.viewportSize.height
        } else {
            state.layoutInfo.viewportSize.width
        }
    }
    val totalItemsCount = { state.layoutInfo.totalItemsCount }
    val scrollToItem: suspend (Int) -> Unit = { state.scrollToItem(it) }
    RegisterKeyboardScrollNavigation(
        scrollableState = state,
        orientation = orientation,
        viewportSize = viewportSize,
        totalItemsCount = totalItemsCount,
        scrollToItem = scrollToItem
    )
}

@Composable
private fun RegisterKeyboardScrollNavigation(
    scrollableState: ScrollableState,
    orientation: Orientation,
    viewportSize: () -> Int,
    totalItemsCount: () -> Int,
    scrollToItem: suspend (Int) -> Unit
) {
    val scope = rememberCoroutineScope()
    // Keyed on state and orientation: a change of either disposes the old registration and
    // registers again.
    DisposableEffect(scrollableState, orientation) {
        // Registration returns the callback that removes this handler again.
        val unregister = KeyboardListNavigation.register(orientation) { command ->
            scope.launch {
                when (command) {
                    KeyboardListCommand.LINE_BACKWARD,
                    KeyboardListCommand.LINE_FORWARD,
                    KeyboardListCommand.PAGE_BACKWARD,
                    KeyboardListCommand.PAGE_FORWARD -> {
                        val viewportPx = viewportSize()
                        // Line step is an eighth of the viewport but at least 48 px: 800 px gives
                        // 100, 240 px gives 48.
                        val linePx = max(viewportPx / 8, 48).toFloat()
                        val pagePx = viewportPx.toFloat()
                        val deltaPx = when (command) {
                            KeyboardListCommand.LINE_BACKWARD -> -linePx
                            KeyboardListCommand.LINE_FORWARD -> linePx
                            KeyboardListCommand.PAGE_BACKWARD -> -pagePx
                            KeyboardListCommand.PAGE_FORWARD -> pagePx
                            else -> throw NoWhenBranchMatchedException()
                        }
                        // Negative deltas scroll toward the start of the list.
                        scrollableState.scrollBy(deltaPx)
                    }

                    KeyboardListCommand.START -> {
                        scrollToItem(0)
                    }

                    KeyboardListCommand.END -> {
                        val total = totalItemsCount()
                        // An empty list would give index -1, so END does nothing then.
                        if (total > 0) {
                            scrollToItem(total - 1)
                        }
                    }
                }
            }
        }
        onDispose {
            unregister()
        }
    }
}
