/*
 * Wraps one author as a click callback that navigates to the series screen for that author.
 */
package com.draroren.librarian.ui.screens.browse.author

import androidx.navigation.NavController

import com.draroren.librarian.data.remote.dto.AuthorDto
import com.draroren.librarian.ui.navigation.Screen

/**
 * Opens the selected author's series list.
 */
internal class AuthorSeriesClick(
    private val navController: NavController,
    private val author: AuthorDto,
) : () -> Unit {
    override fun invoke() {
        // Passes both id and name to the route builder.
        navController.navigate(Screen.seriesByAuthor(author.id, author.name))
    }
}
