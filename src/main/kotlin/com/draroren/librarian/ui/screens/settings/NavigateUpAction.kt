/*
 * Wraps one navigateUp call as a plain function value for callbacks.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.navigation.NavController

internal class NavigateUpAction(
    private val navController: NavController,
) : () -> Unit {
    override fun invoke() {
        navController.navigateUp()
    }
}
