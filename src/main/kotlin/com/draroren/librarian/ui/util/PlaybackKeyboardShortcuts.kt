/*
 * Turns key-down events into PlayerCommandHandler calls and reports whether each event was
 * consumed. TextInputSessions is installed as a text input interceptor and counts input method
 * sessions while they run. handlePlaybackKeyboardShortcut reads that count so that Space stays
 * with a focused text field. Media keys map straight to commands, while Alt with an arrow skips by
 * 10, or by 60 when Ctrl or Meta is also held.
 */
package com.draroren.librarian.ui.util

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.PlatformTextInputInterceptor
import androidx.compose.ui.platform.PlatformTextInputMethodRequest
import androidx.compose.ui.platform.PlatformTextInputSession
import java.util.concurrent.atomic.AtomicInteger

import com.draroren.librarian.audio.PlayerCommandHandler

/**
 * Counts the text input sessions open: while one is, a focused text field takes the typed keys,
 * so Space types a space there and is no playback shortcut. Set around the app's content
 * (DesktopLibrarianApp), whose dialogs it reaches too.
 */
object TextInputSessions : PlatformTextInputInterceptor {
    /**
     * A count rather than a flag, so overlapping sessions keep isOpen true until the last one has
     * closed.
     */
    private val open = AtomicInteger()
    val isOpen: Boolean get() = open.get() > 0

    /**
     * startInputMethod suspends for the whole session and returns Nothing, so it ends only by
     * throwing, such as on cancellation; the finally block is what lowers the count.
     */
    override suspend fun interceptStartInputMethod(request: PlatformTextInputMethodRequest, nextHandler: PlatformTextInputSession): Nothing {
        open.incrementAndGet()
        try {
            nextHandler.startInputMethod(request)
        } finally {
            open.decrementAndGet()
        }
    }
}

fun handlePlaybackKeyboardShortcut(
    event: KeyEvent,
    commandHandler: PlayerCommandHandler,
): Boolean {
    // Key-up events return false, so one press runs its command once.
    if (event.type != KeyEventType.KeyDown) return false

    val commandModifierPressed = event.isCtrlPressed || event.isMetaPressed

    when {
        event.key == Key.MediaPlay -> {
            commandHandler.play()
        }
        event.key == Key.MediaPause || event.key == Key.MediaStop -> {
            commandHandler.pause()
        }
        event.key == Key.MediaPlayPause -> {
            commandHandler.togglePlayPause()
        }
        event.key == Key.MediaNext -> {
            commandHandler.nextChapter()
        }
        event.key == Key.MediaPrevious -> {
            commandHandler.previousChapter()
        }
        event.key == Key.MediaFastForward -> {
            commandHandler.skipForward()
        }
        event.key == Key.MediaRewind -> {
            commandHandler.skipBackward()
        }
        // Space with Ctrl or Meta, or into a focused text field, returns false and is not consumed.
        event.key == Key.Spacebar && !commandModifierPressed && !TextInputSessions.isOpen -> {
            commandHandler.togglePlayPause()
        }
        // The Ctrl or Meta branches must come before the plain Alt ones, which also match when
        // Ctrl or Meta is held: Ctrl+Alt+Right reaches skipForward(60) only because it is tested
        // first.
        event.isAltPressed && event.key == Key.DirectionRight && commandModifierPressed -> {
            commandHandler.skipForward(60)
        }
        event.isAltPressed && event.key == Key.DirectionLeft && commandModifierPressed -> {
            commandHandler.skipBackward(60)
        }
        event.isAltPressed && event.key == Key.DirectionRight -> {
            commandHandler.skipForward(10)
        }
        event.isAltPressed && event.key == Key.DirectionLeft -> {
            commandHandler.skipBackward(10)
        }
        else -> return false
    }

    return true
}
