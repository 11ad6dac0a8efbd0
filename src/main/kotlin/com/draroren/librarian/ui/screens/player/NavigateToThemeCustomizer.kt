/*
 * Opens the theme customizer for one theme by navigating to the customizer route, with the theme
 * id passed as the baseThemeId query argument.
 */
package com.draroren.librarian.ui.screens.player

import androidx.navigation.NavController

import com.draroren.librarian.domain.player2.InstalledTheme
import com.draroren.librarian.ui.navigation.Screen

internal class NavigateToThemeCustomizer(
    private val navController: NavController,
    private val theme: InstalledTheme,
) : () -> Unit {
    override fun invoke() {
        navController.navigate(
            Screen.ThemeCustomizer.route + "?baseThemeId=" + theme.id
        )
    }
}
