package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.MutableState
import com.draroren.librarian.domain.player2.InstalledTheme
import com.draroren.librarian.domain.player2.ThemeManager
import com.draroren.librarian.util.UserErrors

internal suspend fun deleteTheme(
    themeManager: ThemeManager,
    theme: InstalledTheme,
    showDeleteDialog: MutableState<Boolean>,
    selectedTheme: MutableState<InstalledTheme?>,
    deleteError: MutableState<String?>,
    activeThemeMessage: String,
) {
    // The theme manager refuses the active theme; the user is told why.
    themeManager.deleteTheme(theme.id)
        .onFailure { deleteError.value = if (theme.isActive) activeThemeMessage else UserErrors.message(it) }
    // These run only after deleteTheme returns, whatever its result.
    showDeleteDialog.value = false
    selectedTheme.value = null
}
