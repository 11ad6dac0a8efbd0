/*
 * Renders the library's file browser: a header row with a breadcrumb and a browse-mode toggle,
 * then the current directory's nodes as a two-column grid or a list, then a listening-time card.
 * Nodes come from FileLibraryState and are narrowed in two passes: books still downloading are
 * dropped unless the "Downloads" filter is selected, and in Folder mode empty folders are split
 * off and hidden. A side effect deletes hidden empty folders that have no librarian JSON and no
 * non-audio files, then asks the view model to reload the current path. Each node is drawn by
 * FolderNodeGridItem or FolderNodeListItem, which get a contentPath-to-Book map built here.
 */
package com.draroren.librarian.ui.screens.library.components.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.ViewList
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.domain.download.DownloadManager
import com.draroren.librarian.domain.local.LocalNode
import com.draroren.librarian.domain.local.NodeType
import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.screens.library.BrowseMode
import com.draroren.librarian.ui.screens.library.FileLibraryState
import com.draroren.librarian.ui.screens.library.FileLibraryViewModel
import com.draroren.librarian.ui.screens.library.components.cards.TodayListeningCard
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.util.filesystem.LibraryPaths
import io.github.aakira.napier.Napier
import org.koin.compose.koinInject
import androidx.compose.foundation.lazy.grid.items as gridItems

/**
 * Derives the display label for a [LocalNode] from its path.
 *
 * Strips a trailing '/' from [nodeName] and returns the last '/'-delimited segment.
 */
internal fun displayNodeLabel(nodeName: String): String =
    nodeName.trimEnd('/').substringAfterLast('/')

/**
 * Recomposes from fileState and the passed filter and view flags; navigation and reloads go
 * through fileVm, and libraryRoot is used both for the breadcrumb and by the node items.
 */
@Composable
fun FolderBrowserView(
    fileState: FileLibraryState,
    fileVm: FileLibraryViewModel,
    navController: NavController,
    downloadManager: DownloadManager,
    libraryRoot: String,
    books: List<Book>,
    isGridView: Boolean,
    selectedFilter: String,
    todayListeningTime: String,
    onNodeLongClick: (LocalNode) -> Unit,
    modifier: Modifier = Modifier
) {
    // Resolved through Koin and used only by the empty-folder deletion effect below.
    val fileOperations = koinInject<PlatformFileOperations>()

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Breadcrumb header
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // The breadcrumb appears only in Folder browse mode. In other modes the header row
                // holds only the mode toggle.
                if (fileState.browseMode == BrowseMode.Folder) {
                    val path = fileState.currentPath
                    if (path == null) {
                        Text(stringResource("folder_browser_root"))
                    } else {
                        // A blank relative path means the current path is the library root; if
                        // relativePath returns "Author/Series", the label reads "Author/Series/".
                        val rel = LibraryPaths.relativePath(libraryRoot, path)
                        val inRoot = rel.isBlank()
                        if (!inRoot) {
                            // The Up button is shown only below the library root.
                            IconButton(onClick = { fileVm.up() }) { Icon(Icons.Filled.ArrowUpward, contentDescription = "Up") }
                        }
                        val display = if (inRoot) stringResource("folder_browser_root") else "$rel/"
                        Text(display)
                    }
                }
            }
            // Switches between the flat list of books and the folder tree; the choice is saved.
            IconButton(onClick = { fileVm.toggleBrowseMode() }) {
                // The icon shows the other mode: the list icon while in Folder mode, the tree icon
                // otherwise.
                Icon(if (fileState.browseMode == BrowseMode.Folder) Icons.Filled.ViewList else Icons.Filled.AccountTree, contentDescription = null)
            }
        }

        // Filter nodes being downloaded unless "Downloads" filter is selected
        val filteredNodes = if (selectedFilter == "Downloads") {
            // The "Downloads" filter keeps every node, including books still in progress.
            fileState.nodes
        } else {
            fileState.nodes.filter { node ->
                val bookId = node.inferredBook?.id
                // Nodes with no inferred book are always kept; a book node is dropped while
                // downloadManager reports its id as downloading.
                bookId == null || !downloadManager.isDownloading(bookId)
            }
        }

        val currentPath = fileState.currentPath
        // Keyed on currentPath, so moving to another folder hides empty folders again.
        var showHiddenEmptyFolders by remember(currentPath) { mutableStateOf(false) }

        // Path lookup: contentPath → Book. Rebuilt when books or libraryRoot change.
        val booksByPath = remember(books, libraryRoot) {
            books.mapNotNull { book ->
                val p = book.contentPath
                // Books with a null or blank contentPath are left out; if two books share a path,
                // toMap keeps the later one.
                if (p.isNullOrBlank()) null else p to book
            }.toMap()
        }

        // Hide empty folders only in Folder browse mode, unless the user chose to show them.
        val (hiddenEmptyFolders, shownNodes) =
            if (!showHiddenEmptyFolders && fileState.browseMode == BrowseMode.Folder) {
                // The first list holds the EmptyFolder nodes and the second holds the rest, each
                // in its original order.
                filteredNodes.partition { it.type == NodeType.EmptyFolder }
            } else {
                // Nothing is hidden once the user reveals empty folders or outside Folder mode,
                // which also leaves the deletion effect with nothing to do.
                emptyList<LocalNode>() to filteredNodes
            }
        val hiddenCount = hiddenEmptyFolders.size

        // Delete hidden empty folders without a librarian JSON that hold no non-audio files, then reload.
        LaunchedEffect(hiddenEmptyFolders.map { it.path }) {
            val hidden = hiddenEmptyFolders.filter { node ->
                if (node.hasLibrarianJson) return@filter false

                // If listing the folder throws, the result is false and the folder is kept.
                runCatching { fileOperations.listNonAudioFilesDirectChildren(node.path).isEmpty() }
                    .getOrDefault(false)
            }

            if (hidden.isNotEmpty()) {
                var deletedAny = false
                hidden.forEach { node ->
                    val deleted = runCatching { fileOperations.deletePath(node.path) }.getOrNull()?.isSuccess == true
                    if (deleted) {
                        deletedAny = true
                        Napier.i("Deleted empty folder '${node.path}'", tag = "FolderBrowserView")
                    }
                }
                if (deletedAny) {
                    // The reload runs only if at least one folder was removed, so failed deletions
                    // do not trigger repeated reloads.
                    fileVm.load(fileState.currentPath, true, true)
                }
            }
        }

        // The grid has no row for revealing hidden empty folders; only the list offers it.
        if (isGridView) {
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(4.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Items are keyed by path, so paths in shownNodes must be unique or Compose's lazy
                // layout rejects the duplicate keys.
                gridItems(shownNodes, key = { it.path }) { node ->
                    FolderNodeGridItem(node, libraryRoot, booksByPath, onNodeLongClick, navController, fileState, fileVm)
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp)
            ) {
                items(shownNodes, key = { it.path }) { node ->
                    FolderNodeListItem(node, libraryRoot, booksByPath, onNodeLongClick, navController, fileState, fileVm)
                }

                // The reveal row goes after all nodes and disappears once the user taps it.
                if (hiddenCount > 0 && !showHiddenEmptyFolders) {
                    // For example, three hidden folders give "3 non-book folders not shown".
                    val hiddenLabel = if (hiddenCount == 1) {
                        "1 non-book folder not shown"
                    } else {
                        "$hiddenCount non-book folders not shown"
                    }
                    item {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { showHiddenEmptyFolders = true }
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            Text(
                                text = hiddenLabel,
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        HorizontalDivider()
                    }
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        // The card is drawn below the node grid or list in either view.
        TodayListeningCard(todayListeningTime)
    }
}
