package com.draroren.librarian.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Extended color tokens for semantic colors that don't fit Material's
 * standard ColorScheme.
 *
 * Material's ColorScheme handles primary/secondary/surface/error roles,
 * but app-specific concepts like "success" (green) need their own slots.
 * Accessed via [LocalExtendedColors] composition local.
 */
data class ExtendedColors(
    val success: Color,
    val onSuccess: Color,
)
