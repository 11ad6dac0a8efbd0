/*
 * Menu click handler that makes the same two writes as SelectThemeAndShowPreview: it selects the
 * theme and then opens the preview dialog.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.MutableState

import com.draroren.librarian.domain.player2.InstalledTheme

/**
 * The theme is captured at construction, so each menu entry needs its own instance.
 */
private class SelectThemeAndShowPreviewFromMenu(
    private val theme: InstalledTheme,
    private val selectedTheme: MutableState<InstalledTheme?>,
    private val showPreviewDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        selectedTheme.value = theme
        showPreviewDialog.value = true
    }
}
