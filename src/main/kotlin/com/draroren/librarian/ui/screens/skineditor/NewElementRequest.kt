package com.draroren.librarian.ui.screens.skineditor

/** Request to add a new element, with its kind, id and optional settings. */
data class NewElementRequest(
    val type: String,
    val id: String,
    val buttonText: String?,
    val action: String?,
    val dataBinding: String?,
    val textFormat: String?,
)
