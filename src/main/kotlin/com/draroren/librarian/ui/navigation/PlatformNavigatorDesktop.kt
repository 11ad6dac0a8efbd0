/*
 * Wraps a NavHostController in a JetpackNavigator. It is remembered per controller, so
 * recomposition reuses it until the controller changes.
 */
@file:JvmName("PlatformNavigator_desktopKt")

package com.draroren.librarian.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

@Composable
fun rememberPlatformNavigator(navController: NavHostController): Navigator {
    return remember(navController) {
        JetpackNavigator(navController)
    }
}
