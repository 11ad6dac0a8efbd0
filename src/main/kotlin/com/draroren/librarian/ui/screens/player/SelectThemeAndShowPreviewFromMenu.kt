package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.MutableState

import com.draroren.librarian.domain.player2.InstalledTheme

private class SelectThemeAndShowPreviewFromMenu(
    private val theme: InstalledTheme,
    private val selectedThemeDelegate: MutableState<InstalledTheme?>,
    private val showPreviewDialogDelegate: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Same two writes as SelectThemeAndShowPreview: store the theme, then open the preview dialog.
     */
    override fun invoke() {
        selectedThemeDelegate.value = theme
        showPreviewDialogDelegate.value = true
    }
}
