package com.draroren.librarian.ui.screens.skineditor

import com.draroren.librarian.domain.player2.InstalledSkin

/** A skin waiting to be created, either from an installed skin or from a starter. */
internal sealed class PendingCreation {
    /**
     * Shared here so callers read the title without matching on fork or starter.
     */
    abstract val title: String
    /**
     * Both kinds default this to null when no author is given.
     */
    abstract val author: String?

    /** Starts from an installed skin. */
    data class Fork(
        val source: InstalledSkin,
        override val title: String,
        override val author: String? = null,
    ) : PendingCreation()

    /** Starts a new skin without a source. */
    data class Starter(
        override val title: String,
        override val author: String? = null,
    ) : PendingCreation()
}
