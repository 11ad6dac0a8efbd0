/*
 * Draws one row of the folder browser for a LocalNode. The row looks up the node's book by its
 * path relative to the library root, falls back to the node's inferred book, and then shows a type
 * icon, the book's content or an italic label, and a divider. FolderBrowserItem holds the row's
 * inputs and draws the node at a given index. FolderNodeListItem wraps a single node in a
 * one-element list, remembers that instance and calls it at index 0.
 */
package com.draroren.librarian.ui.screens.library.components.views

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.domain.local.LocalNode
import com.draroren.librarian.domain.local.NodeType
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.screens.library.BookSort
import com.draroren.librarian.ui.screens.library.FileLibraryState
import com.draroren.librarian.ui.screens.library.FileLibraryViewModel
import com.draroren.librarian.ui.screens.library.components.items.LibraryBookListItemContent
import com.draroren.librarian.util.filesystem.LibraryPaths

/**
 * Row content for one node of the folder browser list: an icon for the node type,
 * followed by the matched book (or the node label when no book is known) and a divider.
 */
@OptIn(ExperimentalFoundationApi::class)
class FolderBrowserItem(
	private val items: List<Any>,
	private val libraryRoot: String,
	private val booksByPath: Map<String, Book>,
	private val onNodeLongClick: (LocalNode) -> Unit,
	private val navController: NavController,
	private val fileState: FileLibraryState,
	private val fileVm: FileLibraryViewModel
) {
	@Composable
	operator fun invoke(
		scope: LazyItemScope,
		index: Int
	) {
		// The entry at index must be a LocalNode; any other type throws ClassCastException, and an
		// index outside items throws IndexOutOfBoundsException.
		val node = items[index] as LocalNode
		// booksByPath is looked up with this relative form, so its keys must use the same
		// relative-path format.
		val key = LibraryPaths.relativePath(libraryRoot, node.path)
		// A book in booksByPath wins over the inferred one; book is null only when neither exists.
		val book = booksByPath[key] ?: node.inferredBook
		val label = displayNodeLabel(node.name)

		// Both click handlers are remembered, keyed on their inputs, so they are rebuilt only when
		// one of those inputs changes.
		Row(
			modifier = Modifier
				.fillMaxWidth()
				.combinedClickable(
					onLongClick = remember(
						onNodeLongClick,
						node
					) { FolderBrowserNodeLongClick(onNodeLongClick, node) },
					onClick = remember(
						book, navController, fileState, node, fileVm
					) { FolderBrowserBookClick(book, navController, fileState, node, fileVm) }
				)
				.padding(horizontal = 16.dp, vertical = 12.dp),
			verticalAlignment = Alignment.CenterVertically,
			horizontalArrangement = Arrangement.spacedBy(16.dp)
		) {
			Icon(
				imageVector = when (node.type) {
					NodeType.PlayableFolder -> Icons.Default.LibraryMusic
					NodeType.ContainerFolder -> Icons.Default.Folder
					NodeType.PlayableFile -> Icons.Default.LibraryMusic
					NodeType.EmptyFolder -> Icons.Default.Folder
				},
				contentDescription = null,
				modifier = Modifier.size(32.dp)
			)
			// weight(1f) gives this column all the width left after the 32dp icon and the 16dp
			// spacing.
			Column(
				modifier = Modifier.weight(1f),
				verticalArrangement = Arrangement.Top,
				horizontalAlignment = Alignment.Start
			) {
				when (book) {
					null -> {
						Text(
							text = label,
							style = MaterialTheme.typography.titleMedium,
							fontStyle = FontStyle.Italic,
							maxLines = 2
						)
					}

					else -> {
						// The sort mode is fixed to FOLDER and isDeleting is always false for this
						// row.
						LibraryBookListItemContent(
							book = book,
							sortMode = BookSort.FOLDER,
							modifier = Modifier.fillMaxWidth(),
							isDeleting = false
						)
					}
				}
			}
		}
		// The divider follows the Row rather than sitting inside it, so the row's padding does not
		// apply to it.
		HorizontalDivider()
	}
}

/** List row of one folder-browser node, drawn by [FolderBrowserItem]. */
@Composable
internal fun LazyItemScope.FolderNodeListItem(
	node: LocalNode,
	libraryRoot: String,
	booksByPath: Map<String, Book>,
	onNodeLongClick: (LocalNode) -> Unit,
	navController: NavController,
	fileState: FileLibraryState,
	fileVm: FileLibraryViewModel
) {
	// If any key changes, for example a booksByPath map that is no longer equal, a new
	// FolderBrowserItem is built.
	val item = remember(node, libraryRoot, booksByPath, onNodeLongClick, navController, fileState, fileVm) {
		FolderBrowserItem(listOf(node), libraryRoot, booksByPath, onNodeLongClick, navController, fileState, fileVm)
	}
	// The wrapped list holds only this node, so 0 is its only valid index.
	item(this, 0)
}
