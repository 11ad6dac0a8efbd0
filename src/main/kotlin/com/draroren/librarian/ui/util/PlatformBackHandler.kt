package com.draroren.librarian.ui.util

import androidx.compose.runtime.Composable

/**
 * Platform-specific back gesture/button handler.
 *
 * Desktop implementation is a no-op.
 */
@Composable
fun PlatformBackHandler(
    enabled: Boolean = true,
    onBack: () -> Unit,
) {
}
