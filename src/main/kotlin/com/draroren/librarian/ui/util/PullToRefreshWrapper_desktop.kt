package com.draroren.librarian.ui.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState

/**
 * Desktop [PullToRefreshWrapper]: pull-to-refresh does not apply. Instead, the
 * wrapper subscribes to [DesktopKeyboardShortcutBus] and triggers [onRefresh]
 * when a [DesktopShortcut.REFRESH] shortcut is emitted.
 *
 * [isRefreshing] suppression is honoured: if a refresh is already in flight,
 * repeated shortcuts are ignored.
 */
@Composable
fun PullToRefreshWrapper(
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The effect is started only once, so read the latest values through updated state.
    val currentIsRefreshing by rememberUpdatedState(isRefreshing)
    val currentOnRefresh by rememberUpdatedState(onRefresh)
    // Keyed on Unit, so the collector starts once and runs until the wrapper leaves composition,
    // which cancels it.
    LaunchedEffect(Unit) {
        DesktopKeyboardShortcutBus.events.collect { shortcut ->
            if (shortcut == DesktopShortcut.REFRESH && !currentIsRefreshing) {
                currentOnRefresh()
            }
        }
    }
    // The content is always composed as is, with no refresh indicator around it.
    content()
}
