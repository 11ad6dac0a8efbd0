/*
 * Holds a backend's display name, description and bullet list as one private value.
 */
package com.draroren.librarian.ui.screens.settings

private data class BackendInfo(
    val name: String,
    val description: String,
    val bullets: List<String>,
)
