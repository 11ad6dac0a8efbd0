@file:JvmName("ScreenKt")

package com.draroren.librarian.ui.navigation

import com.draroren.librarian.util.AppConfig

/**
 * Returns the list of screens shown in the bottom navigation bar.
 * 
 * The Browse tab is only included if browsing is enabled in [AppConfig].
 * 
 * @return List of Screen objects for bottom navigation, conditionally including Browse
 */
fun getBottomNavScreens(): List<Screen> {
    // The flag is read on every call. Browse is added first, and the other tabs keep the same
    // order in both branches.
    return if (AppConfig.enableBrowse) {
        listOf(
            Screen.Browse,
            Screen.Library,
            Screen.Player,
            Screen.Statistics
        )
    } else {
        listOf(
            Screen.Library,
            Screen.Player,
            Screen.Statistics
        )
    }
}
