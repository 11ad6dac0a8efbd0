package com.draroren.librarian.ui.screens.skineditor

/** Rect corner grabbed for resizing. */
enum class ResizeHandle { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }
