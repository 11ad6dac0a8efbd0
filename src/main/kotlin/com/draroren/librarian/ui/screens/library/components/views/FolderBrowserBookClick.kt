/*
 * Click handler for a folder-browser row that may carry a book. It holds the row's book, node,
 * view model and navigation controller, and when invoked either opens the player screen for the
 * book or hands the node to ListItemOnClick.
 */
package com.draroren.librarian.ui.screens.library.components.views

import androidx.navigation.NavController

import com.draroren.librarian.domain.local.LocalNode
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.screens.library.FileLibraryState
import com.draroren.librarian.ui.screens.library.FileLibraryViewModel
import com.draroren.librarian.ui.screens.library.utils.ListItemOnClick

internal class FolderBrowserBookClick(
    private val book: Book?,
    private val navController: NavController,
    private val fileState: FileLibraryState,
    private val node: LocalNode,
    private val fileVm: FileLibraryViewModel,
) : () -> Unit {
    // A book with id 0 is not stored yet, so it is handled like a plain node.
    override fun invoke() {
        if (book != null && book.id != 0) {
            navController.navigate(Screen.player(book.id))
        } else {
            // A null book or an unsaved one reaches this branch, which passes the node together
            // with its own node.type.
            ListItemOnClick(
                fileState,
                navController,
                node,
                node.type,
                fileVm,
            )
        }
    }
}
