package com.draroren.librarian.ui.screens.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.backend.drive.DriveItem
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.util.UserErrors

/**
 * Browses a cloud drive's folders from [rootPath]. A tap opens a folder, Back goes up, and
 * "use current folder" hands the folder being shown to [onConfirm]. [childKey] gives the path
 * that [loadChildren] lists for a folder.
 */
@Composable
fun FolderBrowseDialog(
    rootPath: String,
    rootLabel: String,
    loadChildren: suspend (String) -> List<DriveItem>,
    childKey: (DriveItem.Folder) -> String,
    onDismiss: () -> Unit,
    onConfirm: (DriveItem.Folder) -> Unit,
) {
    val trail = remember { mutableStateListOf(DriveItem.Folder(rootLabel, rootPath, rootPath)) }
    val current = trail.last()
    var folders by remember { mutableStateOf<List<DriveItem.Folder>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(current) {
        folders = null
        error = null
        runCatching { loadChildren(if (trail.size == 1) rootPath else childKey(current)) }
            .onSuccess { items -> folders = items.filterIsInstance<DriveItem.Folder>() }
            .onFailure { error = UserErrors.message(it) }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletonsConnectionPickers.folderbrowsedialog_title,
        text = {
            Column {
                Text(trail.joinToString(" / ") { it.name }, style = MaterialTheme.typography.labelMedium)
                if (trail.size > 1) {
                    TextButton(onClick = { trail.removeAt(trail.lastIndex) }, content = ComposableSingletonsConnectionPickers.backbutton)
                }
                val list = folders
                when {
                    error != null -> Text(error.orEmpty(), color = MaterialTheme.colorScheme.error)
                    list == null -> CircularProgressIndicator(Modifier.padding(16.dp))
                    else -> LazyColumn(Modifier.heightIn(max = 360.dp)) {
                        items(list) { folder ->
                            ListItem(
                                headlineContent = { Text(folder.name) },
                                leadingContent = { Icon(Icons.Default.Folder, contentDescription = null) },
                                modifier = Modifier.fillMaxWidth().clickable { trail.add(folder) },
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(current) }, content = ComposableSingletonsConnectionPickers.usecurrentfolder_label)
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsConnectionPickers.cancel_label) },
    )
}

/** Picks one of [options] by index; shows [emptyText] (and Retry when [onRetry] is given) when there are none. */
@Composable
fun ChoiceListDialog(
    title: String,
    options: List<String>,
    emptyText: String,
    onDismiss: () -> Unit,
    onSelect: (Int) -> Unit = {},
    onRetry: (() -> Unit)? = null,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            if (options.isEmpty()) {
                Text(emptyText)
            } else {
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    itemsIndexed(options) { index, option ->
                        ListItem(
                            headlineContent = { Text(option) },
                            modifier = Modifier.fillMaxWidth().clickable { onSelect(index) },
                        )
                    }
                }
            }
        },
        confirmButton = {
            if (options.isEmpty() && onRetry != null) TextButton(onClick = onRetry) { Text(stringResource("retry")) }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsConnectionPickers.cancelbutton_label) },
    )
}
