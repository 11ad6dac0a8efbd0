package com.draroren.librarian.ui

import androidx.compose.runtime.staticCompositionLocalOf
import com.draroren.librarian.domain.player2.InstalledSkin

/**
 * Composition local providing access to the currently active skin.
 * Consumers should check for null and fall back to standard UI.
 */
val LocalActiveSkin = staticCompositionLocalOf<InstalledSkin?> { null }
