/*
 * Persists the theme editor's current name, description and colors as a custom theme, then reports
 * the outcome in a snackbar. Navigation back happens only after a successful save.
 */
package com.draroren.librarian.ui.screens.themes

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.draroren.librarian.domain.player2.ColorTheme
import com.draroren.librarian.domain.player2.ThemeColors
import com.draroren.librarian.domain.player2.ThemeManager
import com.draroren.librarian.ui.util.getString
import com.draroren.librarian.util.UserErrors

internal suspend fun saveThemeEdits(
    themeManager: ThemeManager,
    themeName: MutableState<String>,
    themeDescription: MutableState<String>,
    colors: MutableState<ThemeColors>,
    snackbarHostState: SnackbarHostState,
    onNavigateBack: () -> Unit,
) {
    val theme = ColorTheme(
        themeName = themeName.value,
        author = "User",
        description = themeDescription.value,
        colors = colors.value,
    )
    // onSuccess and onFailure are inline, which lets their lambdas call the suspending
    // showSnackbar.
    themeManager.saveCustomTheme(theme)
        .onSuccess {
            snackbarHostState.showSnackbar(
                getString("theme_editor_save_success"),
            )
            // showSnackbar suspends until the snackbar is dismissed, so navigation waits for it.
            onNavigateBack()
        }
        .onFailure { e ->
            snackbarHostState.showSnackbar(
                getString("theme_editor_save_failed", UserErrors.message(e)),
            )
        }
}
