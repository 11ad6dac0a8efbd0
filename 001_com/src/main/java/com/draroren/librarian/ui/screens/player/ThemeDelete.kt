package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.MutableState
import com.draroren.librarian.domain.player2.InstalledTheme
import com.draroren.librarian.domain.player2.ThemeManager

internal suspend fun deleteTheme(
    themeManager: ThemeManager,
    theme: InstalledTheme,
    showDeleteDialog: MutableState<Boolean>,
    selectedTheme: MutableState<InstalledTheme?>,
) {
    themeManager.deleteTheme(theme.id)
    // These run only after deleteTheme returns, and are not tied to any result.
    showDeleteDialog.value = false
    selectedTheme.value = null
}
