package com.draroren.librarian.ui.screens.skineditor

import com.draroren.librarian.domain.player2.GradientDefinition

/** New background of an element: a colour, an image path or a gradient; null leaves that part unset. */
data class BackgroundUpdate(
    val color: String? = null,
    val image: String? = null,
    val gradient: GradientDefinition? = null,
)
