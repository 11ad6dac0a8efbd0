package com.draroren.librarian.ui

import com.draroren.librarian.domain.player2.InstalledSkin

/**
 * The outcome of loading the active skin for app-wide render state:
 * still waiting, unavailable, or loaded.
 */
sealed interface SkinLoadOutcome {
    /**
     * Pending may still become Loaded; Unavailable means lookup finished without the skin.
     */
    data object Pending : SkinLoadOutcome
    data object Unavailable : SkinLoadOutcome
    data class Loaded(val skin: InstalledSkin) : SkinLoadOutcome
}
