/*
 * Holds two fixed composable lambdas that each call LibrarySearchField with a string and two
 * lambdas that do nothing, so neither callback has any effect.
 */
package com.draroren.librarian.ui.screens.library.components.controls

import androidx.compose.runtime.Composable

object ComposableSingletonsLibrarySearchFieldKt {
    internal val emptyQuerySample: @Composable () -> Unit = {
        LibrarySearchField(
            "",
            { },
            { },
        )
    }

    /**
     * Differs from emptyQuerySample only in passing a non-empty first string.
     */
    internal val filledQuerySample: @Composable () -> Unit = {
        LibrarySearchField(
            "Brandon Sanderson",
            { },
            { },
        )
    }
}
