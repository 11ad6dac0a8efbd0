package com.draroren.librarian.ui.util

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * Provides the shortcut bus that screens collect from.
 */
val LocalDesktopShortcutBus: ProvidableCompositionLocal<DesktopKeyboardShortcutBus> =
  compositionLocalOf { DesktopKeyboardShortcutBus }
