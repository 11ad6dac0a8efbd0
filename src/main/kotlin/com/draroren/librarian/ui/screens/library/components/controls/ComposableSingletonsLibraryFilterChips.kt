/*
 * Holds two fixed composable lambdas that call LibraryFilterChips with a five-entry list, which
 * adds Downloads to the four entries the controls-row samples pass.
 */
package com.draroren.librarian.ui.screens.library.components.controls

import androidx.compose.runtime.Composable

object ComposableSingletonsLibraryFilterChipsKt {
    internal val allSelectedSample: @Composable () -> Unit = {
        LibraryFilterChips(
            "All",
            { },
            listOf("All", "Reading", "Finished", "Not Started", "Downloads"),
        )
    }

    /**
     * Only the leading string differs from allSelectedSample.
     */
    internal val readingSelectedSample: @Composable () -> Unit = {
        LibraryFilterChips(
            "Reading",
            { },
            listOf("All", "Reading", "Finished", "Not Started", "Downloads"),
        )
    }
}
