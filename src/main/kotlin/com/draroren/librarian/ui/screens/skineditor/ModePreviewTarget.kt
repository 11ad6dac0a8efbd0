package com.draroren.librarian.ui.screens.skineditor

import com.draroren.librarian.domain.player2.DimensionConfig

/**
 * Which mode variant of the preview asset to load: the file name, its
 * orientation and drive-mode flags, and its dimensions.
 */
data class ModePreviewTarget(
    val fileName: String,
    val isPortrait: Boolean,
    val isDriveMode: Boolean,
    val dimensions: DimensionConfig,
)
