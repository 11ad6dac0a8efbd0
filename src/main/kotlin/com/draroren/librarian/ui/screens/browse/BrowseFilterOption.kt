/*
 * A selectable filter entry with an id, a display label and an item count that defaults to zero.
 */
package com.draroren.librarian.ui.screens.browse

import androidx.compose.runtime.Immutable

@Immutable
data class BrowseFilterOption(
    val id: String,
    val label: String,
    val count: Int = 0
)
