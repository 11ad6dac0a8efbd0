package com.draroren.librarian.ui.screens.skineditor

import com.draroren.librarian.domain.player2.ElementPath

/** Offer to move a dropped element into the container under it. */
data class ContainerDropOffer(
    val elementPath: ElementPath,
    val elementId: String,
    val containerPath: ElementPath,
    val containerId: String,
)
