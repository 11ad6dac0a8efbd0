package com.draroren.librarian.ui.screens.library.components.controls

import androidx.compose.runtime.Composable

object ComposableSingletonsLibrarySearchFieldKt {
    /**
     * Covers an empty query; the one below covers filled text. Both callbacks do nothing.
     */
    internal val `lambda$_1743750325`: @Composable () -> Unit = {
        LibrarySearchField(
            "",
            { },
            { },
        )
    }

    internal val `lambda$_525604202`: @Composable () -> Unit = {
        LibrarySearchField(
            "Brandon Sanderson",
            { },
            { },
        )
    }
}
