package com.draroren.librarian.ui.screens.library.components.views

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavController

import com.draroren.librarian.domain.local.LocalNode
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.screens.library.FileLibraryState
import com.draroren.librarian.ui.screens.library.FileLibraryViewModel
import com.draroren.librarian.util.filesystem.LibraryPaths

private class FolderBrowserViewItemContent(
    private val items: List<Any>,
    private val libraryRoot: String,
    private val booksByPath: Map<String, Book>,
    private val onNodeLongClick: (LocalNode) -> Unit,
    private val navController: NavController,
    private val fileState: FileLibraryState,
    private val fileVm: FileLibraryViewModel
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // Every item passed to this content must be a LocalNode; any other type throws
        // ClassCastException here.
        val node = items[index] as LocalNode
        val relativePath = LibraryPaths.relativePath(libraryRoot, node.path)
        // A book stored under the node's library-relative path takes precedence over the one
        // inferred from the node itself.
        val book = booksByPath[relativePath] ?: node.inferredBook
        // Height is width divided by 0.7, so a 140dp-wide card is 200dp tall.
        val cardModifier = Modifier
            .fillMaxWidth()
            .aspectRatio(0.7f)

        val onLongClick = remember(onNodeLongClick, node) {
            FolderBrowserViewNodeLongClick(onNodeLongClick, node)
        }
        // Keyed on every captured value, so the click handler is rebuilt only when one of them
        // changes.
        val onClick = remember(booksByPath, relativePath, node, navController, fileState, fileVm) {
            FolderBrowserViewNodeClick(
                booksByPath = booksByPath,
                relativePath = relativePath,
                node = node,
                navController = navController,
                fileState = fileState,
                fileVm = fileVm
            )
        }

        Card(
            modifier = cardModifier
                .combinedClickable(
                    onClick = onClick,
                    onLongClick = onLongClick
                ),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            FolderBrowserViewCardContent(
                book = book,
                fileState = fileState,
                node = node
            )
        }
    }
}
