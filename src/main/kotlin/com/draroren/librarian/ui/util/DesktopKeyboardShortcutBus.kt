/*
 * Fans shortcut events out to every current collector through one shared flow.
 */
package com.draroren.librarian.ui.util

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Process-wide bus for keyboard shortcut events.
 */
object DesktopKeyboardShortcutBus {
  private val _events = MutableSharedFlow<DesktopShortcut>(extraBufferCapacity = 16)
  val events: SharedFlow<DesktopShortcut> = _events.asSharedFlow()

  fun emit(shortcut: DesktopShortcut) {
    // Never suspends: an event is lost when no collector is subscribed, or once 16 wait unread.
    _events.tryEmit(shortcut)
  }
}
