package com.draroren.librarian.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * onTap defaults to a no-op; long-press callbacks stay null unless supplied.
 */
data class PlayerControlButton(
    val icon: ImageVector,
    val contentDescription: String,
    val onTap: () -> Unit = {},
    val onLongPressStart: (() -> Unit)? = null,
    val onLongPressEnd: (() -> Unit)? = null,
    val label: String? = null,
    val isLongPressButton: Boolean = false,
)
