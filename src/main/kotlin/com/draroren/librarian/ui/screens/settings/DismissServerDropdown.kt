/*
 * Closes the server dropdown when it is showing and marks the server section expanded; if it is
 * already hidden, nothing changes.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.runtime.MutableState

private suspend fun dismissServerDropdown(
    showServerDropdown: MutableState<Boolean>,
    serverExpanded: MutableState<Boolean>
) {
    if (showServerDropdown.value) {
        serverExpanded.value = true
        showServerDropdown.value = false
    }
}
