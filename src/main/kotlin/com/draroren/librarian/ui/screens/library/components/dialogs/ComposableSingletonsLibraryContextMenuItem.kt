package com.draroren.librarian.ui.screens.library.components.dialogs

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.runtime.Composable

/**
 * Each lambda captures no state, so every property holds one instance, created when this object
 * initialises and reused wherever it is referenced.
 */
object ComposableSingletonsLibraryContextMenuItemKt {

    // Sample "Edit Book" menu entry with a no-op click handler.
    internal val editBookSample: @Composable () -> Unit = @Composable {
        LibraryContextMenuItem(
            icon = Icons.Default.Edit,
            text = "Edit Book",
            onClick = { },
        )
    }

    // Sample "Delete Book" menu entry with a no-op click handler.
    internal val deleteBookSample: @Composable () -> Unit = @Composable {
        LibraryContextMenuItem(
            icon = Icons.Default.Delete,
            text = "Delete Book",
            onClick = { },
        )
    }
}
