/*
 * Waits for the press to end: true on release, false on cancellation.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.gestures.PressGestureScope

internal suspend fun PressGestureScope.awaitPressRelease(): Boolean = tryAwaitRelease()
