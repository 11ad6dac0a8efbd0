/*
 * Holds two fixed composable lambdas that call LibraryControlsRow with the same four-entry list
 * and differ only in the leading string.
 */
package com.draroren.librarian.ui.screens.library.components.controls

import androidx.compose.runtime.Composable

object ComposableSingletonsLibraryControlsRowKt {
    /**
     * The lambda passed second does nothing, so any callback the row fires changes no state.
     */
    internal val allSelectedSample: @Composable () -> Unit = {
        LibraryControlsRow(
            "All",
            { },
            listOf("All", "Reading", "Finished", "Not Started"),
        )
    }

    internal val readingSelectedSample: @Composable () -> Unit = {
        LibraryControlsRow(
            "Reading",
            { },
            listOf("All", "Reading", "Finished", "Not Started"),
        )
    }
}
