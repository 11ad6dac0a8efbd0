/*
 * Result of resolveStartupSkin; skinId is null until the built-in manifest is ready.
 */
package com.draroren.librarian.ui

/**
 * staleSelectionId names a saved, unpreviewed id that fell back to the default.
 */
data class StartupSkinSelection(
    val skinId: String?,
    val staleSelectionId: String? = null
)
