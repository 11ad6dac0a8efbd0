/*
 * Lets the user browse a cloud backend's folders through DriveLibraryViewModel and add folders or
 * audio files to the library. Each view-model flow is collected as Compose state. folderStack
 * tracks how deep the user is: its last entry gives the bar title, and when it is empty, back
 * leaves the screen. Add outcomes come back through three flows. addedBooks, keyed by sourceKey,
 * turns a row into a check mark and download control. addError and importResult each open a dialog
 * that clears its flow when dismissed.
 */
package com.draroren.librarian.ui.screens.browse

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.domain.backend.drive.DriveItem
import com.draroren.librarian.ui.components.AudiobookDownloadButton
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold

private typealias DriveSingletons = ComposableSingletonsDriveLibraryScreenKt

/**
 * Folder tree of a Google Drive or Dropbox backend. Folders open on tap; the add button next to a
 * folder imports it as one book, next to a file adds that file; either is then downloaded.
 */
@Composable
fun DriveLibraryScreen(
    backendId: String,
    navController: NavController,
    viewModel: DriveLibraryViewModel,
) {
    val items by viewModel.items.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()
    val addError by viewModel.addError.collectAsState()
    val importResult by viewModel.importResult.collectAsState()
    val addedBooks by viewModel.addedBooks.collectAsState()
    val folderStack by viewModel.folderStack.collectAsState()
    // Runs when the screen enters composition and again whenever backendId changes. It reloads the
    // folder the view model currently holds rather than resetting to the root.
    LaunchedEffect(backendId) { viewModel.loadFolder(viewModel.currentFolder.value) }

    // At the root the title falls back to backendDisplayName. Back pops the screen only when
    // folderStack is empty; otherwise it goes up one level.
    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(folderStack.lastOrNull()?.name ?: viewModel.backendDisplayName) },
                navigationIcon = {
                    IconButton(
                        onClick = { if (folderStack.isEmpty()) navController.popBackStack() else viewModel.navigateUp() },
                        content = DriveSingletons.backIcon,
                    )
                },
            )
        }
    ) { paddingValues ->
        Column(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // Branch order matters. An unconnected account wins over everything, then an error.
            // The spinner shows only while nothing is listed, so a reload with items already
            // present keeps showing the old list.
            when {
                !viewModel.isAccountConnected -> DriveSingletons.accountNotConnectedContent()
                // An error hides any items already loaded until a retry succeeds.
                error != null -> Column(
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(error.orEmpty(), color = MaterialTheme.colorScheme.error)
                    // Retry reloads the current folder, not the root.
                    OutlinedButton(onClick = { viewModel.loadFolder(viewModel.currentFolder.value) }, content = DriveSingletons.retryButtonText)
                }
                isLoading && items.isEmpty() -> CircularProgressIndicator(modifier = Modifier.padding(24.dp))
                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // This extra first row appears only inside a subfolder. Tapping it does the
                    // same as the back button there.
                    if (folderStack.isNotEmpty()) {
                        item {
                            // The item scope is saved because, inside the Row below, this refers
                            // to the RowScope instead.
                            val itemScope = this
                            Row(modifier = Modifier.clickable { viewModel.navigateUp() }.padding(16.dp)) {
                                DriveSingletons.rootItem(itemScope)
                            }
                        }
                    }
                    // Row keys come from sourceKey, the same key used to look up addedBooks. They
                    // must be unique within a folder, because LazyColumn rejects duplicate keys.
                    items(items, key = { viewModel.sourceKey(it) }) { item ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                // Tapping a folder row opens it, but tapping a file row adds it.
                                // For files, the row tap and the add button therefore do the same
                                // thing.
                                DriveItemRow(
                                    item = item,
                                    onClick = {
                                        when (item) {
                                            is DriveItem.Folder -> viewModel.enterFolder(item)
                                            is DriveItem.AudioFile -> viewModel.addToLibrary(item)
                                        }
                                    },
                                )
                            }
                            // Once the item's key appears in addedBooks, the add button is
                            // replaced. The same item cannot be added again from this row.
                            val added = addedBooks[viewModel.sourceKey(item)]
                            if (added != null) {
                                Text("✓", color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(16.dp))
                                // The added book's download: progress, pause/resume, retry.
                                AudiobookDownloadButton(book = added)
                            } else {
                                // Only the icon differs between folders and files. Both branches
                                // hand the item to addToLibrary.
                                IconButton(
                                    onClick = {
                                        when (item) {
                                            // A book folder becomes one book with all its parts.
                                            is DriveItem.Folder -> viewModel.addToLibrary(item)
                                            is DriveItem.AudioFile -> viewModel.addToLibrary(item)
                                        }
                                    },
                                    content = if (item is DriveItem.Folder) DriveSingletons.addFolderToLibraryIcon else DriveSingletons.addFileToLibraryIcon,
                                )
                            }
                        }
                        HorizontalDivider()
                    }
                }
            }
        }
    }

    // Both dismissing and OK call clearAddError, so the dialog closes only once the flow is
    // cleared. A later error reopens it.
    addError?.let { message ->
        AlertDialog(
            onDismissRequest = viewModel::clearAddError,
            text = { Text(message) },
            confirmButton = { TextButton(onClick = viewModel::clearAddError) { Text("OK") } },
        )
    }
    // The pair is destructured into added and failed counts. consumeImportResult clears the
    // result, so the dialog does not reappear on later recompositions.
    importResult?.let { (added, failed) ->
        AlertDialog(
            onDismissRequest = viewModel::consumeImportResult,
            text = { Text("Added $added, failed $failed.") },
            confirmButton = { TextButton(onClick = viewModel::consumeImportResult) { Text("OK") } },
        )
    }
}

/** Folder or audio file row; files show their size. */
@Composable
fun DriveItemRow(
    item: DriveItem,
    onClick: () -> Unit,
) {
    // Padding comes after clickable, so the touch area includes the padding.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the name text beside it already identifies
        // the row.
        Icon(
            if (item is DriveItem.Folder) Icons.Default.Folder else Icons.Default.AudioFile,
            contentDescription = null,
            modifier = Modifier.padding(end = 16.dp),
        )
        Column {
            Text(item.name, style = MaterialTheme.typography.bodyLarge)
            if (item is DriveItem.AudioFile && item.sizeBytes > 0) {
                // Divides by 1024 * 1024 = 1,048,576, so 10,485,760 bytes shows as "10 MB". Sizes
                // of zero or less show no size line at all.
                Text("${item.sizeBytes / (1024 * 1024)} MB", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
