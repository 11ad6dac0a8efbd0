package com.draroren.librarian.ui.screens.skineditor

/** A snap guide line drawn on the editor canvas, at [positionPx] canvas pixels. */
data class AlignmentGuide(val vertical: Boolean, val positionPx: Float)
