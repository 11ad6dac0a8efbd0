/*
 * Click handler that marks one theme as selected and then raises the flag that shows the export
 * dialog.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.MutableState

import com.draroren.librarian.domain.player2.InstalledTheme

/**
 * The theme is captured at construction, so each card needs its own instance.
 */
private class SelectThemeAndShowExportDialog(
    private val theme: InstalledTheme,
    private val selectedTheme: MutableState<InstalledTheme?>,
    private val showExportDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        selectedTheme.value = theme
        showExportDialog.value = true
    }
}
