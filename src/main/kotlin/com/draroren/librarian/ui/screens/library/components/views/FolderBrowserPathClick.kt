/*
 * Click handler for a folder-browser row found by its relative path. When invoked, it looks up a
 * book and opens the player for it, or else hands the node and its type to ListItemOnClick.
 */
package com.draroren.librarian.ui.screens.library.components.views

import androidx.navigation.NavController

import com.draroren.librarian.domain.local.LocalNode
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.screens.library.FileLibraryState
import com.draroren.librarian.ui.screens.library.FileLibraryViewModel
import com.draroren.librarian.ui.screens.library.utils.ListItemOnClick

internal class FolderBrowserPathClick(
    private val booksByPath: Map<String, Book>,
    private val relativePath: String,
    private val node: LocalNode,
    private val navController: NavController,
    private val fileState: FileLibraryState,
    private val fileVm: FileLibraryViewModel,
) : () -> Unit {
    // Opens the player for a known or inferred book, otherwise falls back to the regular item click.
    override fun invoke() {
        // The path map wins over node.inferredBook. A path missing from the map falls back to the
        // inferred book.
        val book = booksByPath[relativePath] ?: node.inferredBook
        // Unlike the id-checked handler, any non-null book opens the player here, whatever its id.
        if (book != null) {
            navController.navigate(Screen.player(book.id))
        } else {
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
