/*
 * Turns a tap on a book into one of two actions, chosen by reading isSelectionMode when the tap
 * happens: toggling the book's selection, or navigating to the player route built from the book's
 * id.
 */
package com.draroren.librarian.ui.screens.library

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.navigation.Screen

/**
 * A reusable object form of the tap handler, implementing () -> Unit for one fixed book.
 */
internal class BookOnClick(
    private val book: Book,
    private val navController: NavController,
    private val isSelectionMode: MutableState<Boolean>,
    private val showSearchPopup: MutableState<Boolean>,
    private val selectedBookIds: MutableState<Set<Int>>,
) : () -> Unit {
    /** In selection mode toggles the book's selection, otherwise opens the book in the player. */
    override fun invoke() {
        if (isSelectionMode.value) {
            toggleSelection(isSelectionMode, showSearchPopup, selectedBookIds, book)
        } else {
            // Screen.player builds the route from the id, so the player opens that specific book.
            navController.navigate(Screen.player(book.id))
        }
    }
}

/**
 * Lambda form with the same behaviour as the class; the returned closure captures the arguments
 * and reads the mode on each call.
 */
internal fun bookOnClick(
    book: Book,
    navController: NavController,
    isSelectionMode: MutableState<Boolean>,
    showSearchPopup: MutableState<Boolean>,
    selectedBookIds: MutableState<Set<Int>>,
    ): () -> Unit = {
    if (isSelectionMode.value) {
        toggleSelection(isSelectionMode, showSearchPopup, selectedBookIds, book)
    } else {
        navController.navigate(Screen.player(book.id))
    }
}
