package com.draroren.librarian.ui.filepicker

import androidx.compose.runtime.Composable

/**
 * ## createFilePicker
 * Desktop actualization of the FilePicker interface using Swing's JFileChooser.
 *
 * @return [FilePicker] implementation backed by `DesktopFilePicker`.
 */
@Composable
fun createFilePicker(): FilePicker {
    // Not remembered, so each recomposition creates a new, stateless picker.
    return DesktopFilePicker()
}
