/*
 * Adapts Navigator to a Jetpack NavHostController, turning each Destination into a route string
 * via routeFor before navigating.
 */
package com.draroren.librarian.ui.navigation

import androidx.navigation.NavHostController

class JetpackNavigator(
    private val navController: NavHostController
) : Navigator {
    override fun navigate(destination: Destination) {
        navController.navigate(routeFor(destination))
    }

    override fun popBackStack() {
        navController.popBackStack()
    }
}
