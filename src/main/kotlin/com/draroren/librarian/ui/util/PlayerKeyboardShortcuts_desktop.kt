/*
 * Forwards the five playback shortcuts from DesktopKeyboardShortcutBus to PlayerViewModel while
 * this composable is in composition; any other shortcut is ignored.
 */
package com.draroren.librarian.ui.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import com.draroren.librarian.ui.screens.player.PlayerViewModel

/**
 * Desktop keyboard shortcuts for player (accepts only PlayerViewModel).
 * Uses the desktop keyboard shortcut bus.
 */
@Composable
fun PlayerKeyboardShortcuts(playerViewModel: PlayerViewModel) {
    // Keyed on Unit, the collector starts once on entering composition and is cancelled on leaving
    // it; recomposition does not restart it.
    LaunchedEffect(Unit) {
        DesktopKeyboardShortcutBus.events.collect { shortcut ->
            when (shortcut) {
                DesktopShortcut.PLAY_PAUSE -> playerViewModel.togglePlayPause()
                DesktopShortcut.SKIP_FORWARD -> playerViewModel.skipForward10Seconds()
                DesktopShortcut.SKIP_BACKWARD -> playerViewModel.skipBackward10Seconds()
                DesktopShortcut.SKIP_FORWARD_LARGE -> playerViewModel.skipForward1Minute()
                DesktopShortcut.SKIP_BACKWARD_LARGE -> playerViewModel.skipBackward1Minute()
                else -> {}
            }
        }
    }
}
