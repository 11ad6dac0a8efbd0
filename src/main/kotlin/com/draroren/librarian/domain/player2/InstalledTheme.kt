package com.draroren.librarian.domain.player2

/**
 * Installed Theme - Represents an installed theme that can be applied.
 */
data class InstalledTheme(
    val id: String,
    val theme: ColorTheme,
    val installedAt: Long,
    val isActive: Boolean = false,
    val isBuiltIn: Boolean = false,
    val isCustom: Boolean = false
)
