package com.draroren.librarian.ui.util

/**
 * High-level shortcuts that screens can react to via [LocalDesktopShortcutBus].
 */
enum class DesktopShortcut {
  /**
   * The bus carries only these values; each screen decides what they do.
   */
  PLAY_PAUSE,
  SKIP_FORWARD,
  SKIP_BACKWARD,
  SKIP_FORWARD_LARGE,
  SKIP_BACKWARD_LARGE,
  REFRESH,
  SEARCH,
  NAVIGATE_BACK,
}
