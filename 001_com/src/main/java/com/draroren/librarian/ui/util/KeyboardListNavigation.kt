package com.draroren.librarian.ui.util

import androidx.compose.foundation.gestures.Orientation

/**
 * Holds one handler per orientation. A new registration replaces the previous handler.
 */
object KeyboardListNavigation {
    private var verticalHandler: ((KeyboardListCommand) -> Unit)? = null
    private var horizontalHandler: ((KeyboardListCommand) -> Unit)? = null

    fun handle(orientation: Orientation, command: KeyboardListCommand): Boolean {
        val handler = when (orientation) {
            Orientation.Vertical -> verticalHandler
            Orientation.Horizontal -> horizontalHandler
        } ?: return false
        handler(command)
        return true
    }

    fun register(orientation: Orientation, handler: (KeyboardListCommand) -> Unit): () -> Unit {
        when (orientation) {
            Orientation.Vertical -> verticalHandler = handler
            Orientation.Horizontal -> horizontalHandler = handler
        }
        return {
            // The identity check stops a stale unregister from clearing a newer handler registered
            // later.
            if (orientation == Orientation.Vertical && verticalHandler === handler) {
                verticalHandler = null
            }
            if (orientation == Orientation.Horizontal && horizontalHandler === handler) {
                horizontalHandler = null
            }
        }
    }
}
