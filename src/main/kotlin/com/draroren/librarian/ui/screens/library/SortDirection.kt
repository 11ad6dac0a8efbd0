package com.draroren.librarian.ui.screens.library

import androidx.compose.runtime.Immutable

/**
 * Sort direction.
 *
 * Represents ascending or descending sort order.
 */
@Immutable
enum class SortDirection {
    ASCENDING,
    DESCENDING;
    
    /**
     * Applying reversed twice returns the original direction.
     */
    fun reversed(): SortDirection = when (this) {
        ASCENDING -> DESCENDING
        DESCENDING -> ASCENDING
    }
}
