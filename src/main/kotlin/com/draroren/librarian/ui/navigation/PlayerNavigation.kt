package com.draroren.librarian.ui.navigation

import androidx.navigation.NavHostController

/**
 * Navigate to player with a specific book and resume position.
 */
fun navigateToPlayer(navController: NavHostController, bookId: Int, resumePositionMs: Long) {
    // Unlike the Details helpers, bookId is passed through without resolution.
    navController.navigate(Screen.player(bookId, resumePositionMs))
}
