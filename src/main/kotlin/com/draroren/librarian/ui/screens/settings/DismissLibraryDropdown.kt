/*
 * Closes the library dropdown when it is showing and marks the library section expanded; if it is
 * already hidden, nothing changes.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.runtime.MutableState

private suspend fun dismissLibraryDropdown(
    showLibraryDropdown: MutableState<Boolean>,
    libraryExpanded: MutableState<Boolean>
) {
    if (showLibraryDropdown.value) {
        libraryExpanded.value = true
        showLibraryDropdown.value = false
    }
}
