package com.draroren.librarian.ui.screens.skineditor

import androidx.compose.ui.geometry.Rect
import com.draroren.librarian.domain.player2.ElementPath

/** Label for a selected element: its path, id and bounds. */
data class SelectionLabel(val path: ElementPath, val id: String, val bounds: Rect)
