package com.draroren.librarian.domain.player2

/**
 * Installed Skin - Represents a skin unpacked on disk that can be applied.
 */
data class InstalledSkin(
    val id: String,
    val manifest: SkinManifest,
    val installPath: String,
    val installedAt: Long,
    val isActive: Boolean = false,
    val isBuiltIn: Boolean = false,
    val isDevelopment: Boolean = false,
    val isIncompatible: Boolean = false,
    val isLocalImport: Boolean = false,
)
