/*
 * Renders one folder-browser node as a grid card. FolderNodeGridItem turns the node's path into a
 * library-relative key, resolves the book to show, and builds remembered click and long-click
 * handlers. It then hands the resolved book, the browse state and the node to
 * FolderBrowserViewCardContent, which draws an icon, a title and an optional author line.
 */
package com.draroren.librarian.ui.screens.library.components.views

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.local.NodeType
import com.draroren.librarian.ui.screens.library.BrowseMode
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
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

/**
 * Grid card of one folder-browser node: the matched book, or the folder itself.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun FolderNodeGridItem(
    node: LocalNode,
    libraryRoot: String,
    booksByPath: Map<String, Book>,
    onNodeLongClick: (LocalNode) -> Unit,
    navController: NavController,
    fileState: FileLibraryState,
    fileVm: FileLibraryViewModel,
) {
    // This relative path is used twice: as the lookup key into booksByPath and as an input to the
    // click handler, so both agree on which entry the node maps to.
    val relativePath = LibraryPaths.relativePath(libraryRoot, node.path)
    // A book stored under the node's library-relative path takes precedence over the one
    // inferred from the node itself.
    val book = booksByPath[relativePath] ?: node.inferredBook
    // Height is width divided by 0.7, so a 140dp-wide card is 200dp tall.
    val cardModifier = Modifier
        .fillMaxWidth()
        .aspectRatio(0.7f)

    // Remembered so the same handler instance is kept across recompositions until the callback or
    // the node changes.
    val onLongClick = remember(onNodeLongClick, node) {
        FolderBrowserNodeLongClick(onNodeLongClick, node)
    }
    // Keyed on every captured value, so the click handler is rebuilt only when one of them
    // changes.
    val onClick = remember(booksByPath, relativePath, node, navController, fileState, fileVm) {
        // The handler receives the map and path rather than the resolved book, so it does its own
        // lookup when the card is tapped.
        FolderBrowserPathClick(
            booksByPath = booksByPath,
            relativePath = relativePath,
            node = node,
            navController = navController,
            fileState = fileState,
            fileVm = fileVm
        )
    }

    // Because combinedClickable is on the card's modifier, the whole card area reacts to both tap
    // and long press.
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

/** Card face of a grid node: an icon for its kind and the book title or folder name. */
@Composable
internal fun FolderBrowserViewCardContent(
    book: Book?,
    fileState: FileLibraryState,
    node: LocalNode,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The music icon appears whenever a book was resolved, or the node is a PlayableFolder or
        // PlayableFile. A node with no book and neither playable type, such as a plain folder,
        // gets the folder icon.
        Icon(
            imageVector = if (book != null || node.type == NodeType.PlayableFolder || node.type == NodeType.PlayableFile) {
                Icons.Default.LibraryMusic
            } else {
                Icons.Default.Folder
            },
            contentDescription = null,
            modifier = Modifier.size(48.dp),
        )
        // The title falls back to the node's display label when there is no book. It is italic
        // only when no book was resolved and browseMode is Folder, and it wraps to at most three
        // lines.
        Text(
            text = book?.title ?: displayNodeLabel(node.name),
            style = MaterialTheme.typography.titleSmall,
            fontStyle = if (book == null && fileState.browseMode == BrowseMode.Folder) FontStyle.Italic else FontStyle.Normal,
            textAlign = TextAlign.Center,
            maxLines = 3,
        )
        // The author line is drawn only when there is both a book and a non-null author, and it is
        // cut to one line.
        book?.author?.let { Text(it, style = MaterialTheme.typography.bodySmall, maxLines = 1) }
    }
}
