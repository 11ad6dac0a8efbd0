/*
 * Holds a top bar's title and an optional back-click handler.
 */
package com.draroren.librarian.ui.components

data class TopBarConfig(
    val title: String,
    val onBackClick: (() -> Unit)? = null
)
