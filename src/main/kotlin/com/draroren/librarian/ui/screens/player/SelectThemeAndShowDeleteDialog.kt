package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.MutableState

import com.draroren.librarian.domain.player2.InstalledTheme

private class SelectThemeAndShowDeleteDialog(
    private val theme: InstalledTheme,
    private val selectedThemeDelegate: MutableState<InstalledTheme?>,
    private val showDeleteDialogDelegate: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Records which theme the delete dialog is for, then opens that dialog.
     */
    override fun invoke() {
        selectedThemeDelegate.value = theme
        showDeleteDialogDelegate.value = true
    }
}
