package com.draroren.librarian.ui.screens.library.components.controls

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Passing null as the content description means screen readers skip this icon.
 */
object ComposableSingletonsLibrarySortPopupKt {
    // Check mark shown next to the selected sort option
    internal val selectedSortCheckIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Check, null)
    }
}
