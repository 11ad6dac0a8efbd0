package com.draroren.librarian.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * onTap defaults to onClick (callers name the tap either way), which defaults to a no-op;
 * long-press callbacks stay null unless supplied, and a button given both is a long-press button.
 */
data class PlayerControlButton(
    val icon: ImageVector,
    val contentDescription: String,
    val onClick: () -> Unit = {},
    val onTap: () -> Unit = onClick,
    val onLongPressStart: (() -> Unit)? = null,
    val onLongPressEnd: (() -> Unit)? = null,
    val label: String? = null,
    val isLongPressButton: Boolean = onLongPressStart != null && onLongPressEnd != null,
    val showLabel: Boolean = false,
)
