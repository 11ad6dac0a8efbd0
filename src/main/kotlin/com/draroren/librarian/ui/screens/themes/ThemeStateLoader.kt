/*
 * Feeds installed-theme list emissions into the editor's state: each list is searched for themeId,
 * and a match has its name, description and colors copied in.
 */
package com.draroren.librarian.ui.screens.themes

import androidx.compose.runtime.MutableState

import com.draroren.librarian.domain.player2.InstalledTheme
import com.draroren.librarian.domain.player2.ThemeColors

import kotlinx.coroutines.flow.FlowCollector

private class ThemeStateLoader(
    private val themeId: String,
    private val themeName: MutableState<String>,
    private val themeDescription: MutableState<String>,
    private val colors: MutableState<ThemeColors>,
    private val isLoading: MutableState<Boolean>,
) : FlowCollector<List<InstalledTheme>> {

    override suspend fun emit(themes: List<InstalledTheme>) {
        themes.firstOrNull { it.id == themeId }?.let { theme ->
            themeName.value = theme.theme.themeName
            themeDescription.value = theme.theme.description
            colors.value = theme.theme.colors
        }
        // Cleared on every emission, matched or not, so an unknown themeId still ends loading.
        isLoading.value = false
    }
}
