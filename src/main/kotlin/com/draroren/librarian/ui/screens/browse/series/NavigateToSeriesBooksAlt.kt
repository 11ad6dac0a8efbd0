/*
 * Same as the other navigation callback: when invoked, it opens the book list route built from the
 * bound series' id and name.
 */
package com.draroren.librarian.ui.screens.browse.series

import androidx.navigation.NavController
import com.draroren.librarian.data.remote.dto.SeriesDto
import com.draroren.librarian.ui.navigation.Screen

class NavigateToSeriesBooksAlt(
    private val navController: NavController,
    private val series: SeriesDto,
) : () -> Unit {
    override fun invoke() {
        navController.navigate(Screen.bookList(series.id, series.name))
    }
}
