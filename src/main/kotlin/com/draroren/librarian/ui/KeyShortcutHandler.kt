/*
 * Passes each key event through ordered stages and returns true when the event is consumed.
 * Playback shortcuts are tried first, on any event type. Only key-down events go further: arrow,
 * page and home/end keys go to list navigation, whose own result is returned. Then Escape or
 * Alt+Left pops the back stack, and Ctrl/Meta+F opens search when browsing is enabled.
 */
package com.draroren.librarian.ui

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.navigation.NavHostController

import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.screens.player.PlayerViewModel
import com.draroren.librarian.ui.util.KeyboardListCommand
import com.draroren.librarian.ui.util.KeyboardListNavigation
import com.draroren.librarian.ui.util.handlePlaybackKeyboardShortcut
import com.draroren.librarian.util.AppConfig

/**
 * Key event handler for the authenticated app: playback shortcuts, list
 * navigation, back navigation and the search shortcut. Returns true when
 * the key was consumed and should not propagate further.
 */
internal class KeyShortcutHandler(
    private val playerViewModel: PlayerViewModel,
    private val navController: NavHostController,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Runs before the key-down filter, so playback shortcuts also see key-up and other event
        // types.
        if (handlePlaybackKeyboardShortcut(event, playerViewModel)) {
            return true
        }

        if (event.type != KeyEventType.KeyDown) return false

        // Each matched key returns the list navigation result directly. If that result is false,
        // the event goes unconsumed rather than falling through to the back or search checks.
        when {
            event.key == Key.DirectionUp -> {
                return KeyboardListNavigation.handle(Orientation.Vertical, KeyboardListCommand.LINE_BACKWARD)
            }
            event.key == Key.DirectionDown -> {
                return KeyboardListNavigation.handle(Orientation.Vertical, KeyboardListCommand.LINE_FORWARD)
            }
            // Alt is excluded here so that Alt+Left skips list navigation and reaches the back
            // navigation branch below.
            event.key == Key.DirectionLeft && !event.isAltPressed -> {
                return KeyboardListNavigation.handle(Orientation.Horizontal, KeyboardListCommand.LINE_BACKWARD)
            }
            event.key == Key.DirectionRight -> {
                return KeyboardListNavigation.handle(Orientation.Horizontal, KeyboardListCommand.LINE_FORWARD)
            }
            event.key == Key.PageUp -> {
                return KeyboardListNavigation.handle(Orientation.Vertical, KeyboardListCommand.PAGE_BACKWARD)
            }
            event.key == Key.PageDown -> {
                return KeyboardListNavigation.handle(Orientation.Vertical, KeyboardListCommand.PAGE_FORWARD)
            }
            // Home and End always act on the vertical axis, jumping to the start or end of the
            // list.
            event.key == Key.MoveHome -> {
                return KeyboardListNavigation.handle(Orientation.Vertical, KeyboardListCommand.START)
            }
            event.key == Key.MoveEnd -> {
                return KeyboardListNavigation.handle(Orientation.Vertical, KeyboardListCommand.END)
            }
        }

        return when {
            event.key == Key.Escape || (event.isAltPressed && event.key == Key.DirectionLeft) -> {
                // The return value of popBackStack is ignored, so Escape counts as consumed even
                // when nothing was popped.
                navController.popBackStack()
                true
            }
            AppConfig.enableBrowse && (event.isCtrlPressed || event.isMetaPressed) && event.key == Key.F -> {
                navController.navigate(Screen.Search.route) {
                    // If search is already the top destination, launchSingleTop keeps a second
                    // copy from being pushed.
                    launchSingleTop = true
                }
                true
            }
            else -> false
        }
    }
}
