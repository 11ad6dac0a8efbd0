/*
 * Opens the downloads settings subscreen when the settings screen's initial focus asks for it.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.navigation.NavController
import com.draroren.librarian.ui.navigation.Screen

internal fun navigateToInitialFocus(initialFocus: String?, navController: NavController) {
    // Only an exact match navigates; null or any other id leaves the current screen in place.
    if (initialFocus == "downloads") {
        navController.navigate(Screen.SettingsDownloads.route)
    }
}
