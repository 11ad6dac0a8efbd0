/*
 * Holds one labelled field's local and server values as plain strings.
 */
package com.draroren.librarian.ui.screens.library.components.dialogs

internal data class ConflictField(
    val label: String,
    val localValue: String,
    val serverValue: String,
)
