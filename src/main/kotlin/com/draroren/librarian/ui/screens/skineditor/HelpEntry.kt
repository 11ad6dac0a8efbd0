package com.draroren.librarian.ui.screens.skineditor

/** One help entry with a title and body text. */
data class HelpEntry(
    val title: String,
    val body: String,
)
