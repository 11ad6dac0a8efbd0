package com.draroren.librarian.ui.screens.library

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.navigation.Screen

/**
 * Same mode check as bookRowClick, but outside selection mode a tap opens this book's player
 * screen by its id.
 */
internal fun bookOnClick(
    lb: Book,
    navController: NavController,
    isSelectionMode: MutableState<Boolean>,
    showSearchPopup: MutableState<Boolean>,
    selectedBookIds: MutableState<Set<Int>>,
    ): () -> Unit = {
    if (isSelectionMode.value) {
        toggleSelection(isSelectionMode, showSearchPopup, selectedBookIds, lb)
    } else {
        navController.navigate(Screen.player(lb.id))
    }
}
