/*
 * Shows the user's book lists from the repository and lets the user create new ones through a
 * dialog. The lists are collected from an observed flow as Compose state. On first composition an
 * effect asks the repository to make sure a default read queue list exists. Both the floating
 * button and the empty-state action open the same dialog. Confirming it launches list creation in
 * the screen's coroutine scope. A new list appears only when the observed flow emits it again.
 * Tapping a row passes that list's id to the caller.
 */
package com.draroren.librarian.ui.screens.lists

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistPlay
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import com.draroren.librarian.data.repository.BookListRepository
import com.draroren.librarian.domain.model.UserBookList
import com.draroren.librarian.ui.components.EmptyStateDisplay
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.util.stringResource
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

@Composable
fun ListsScreen(
    onNavigateBack: () -> Unit,
    onListClick: (String) -> Unit,
    bookListRepository: BookListRepository = koinInject(),
) {
    val scope = rememberCoroutineScope()
    // Starts from an empty list, so the empty state is shown until the repository's first
    // emission, even if lists already exist.
    val lists by bookListRepository.observeLists().collectAsState(initial = emptyList())
    var showCreateDialog by remember { mutableStateOf(false) }
    var newListName by remember { mutableStateOf("") }

    // The localized name is read here and captured by the effect below.
    val defaultReadQueueName = stringResource("list_default_read_queue")
    // Make sure the default read queue list exists before showing the lists.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once when the screen enters composition and is not restarted
        // on recomposition or if the resolved name later changes.
        bookListRepository.ensureDefaultReadQueueList(defaultReadQueueName)
    }
    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) { Text("\u2190") }
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { showCreateDialog = true }) {
                Text("+")
            }
        },
    ) { paddingValues ->
        if (lists.isEmpty()) {
            EmptyStateDisplay(
                title = stringResource("lists_empty_title"),
                body = stringResource("lists_empty"),
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                icon = Icons.AutoMirrored.Filled.PlaylistPlay,
                actionLabel = stringResource("list_new_list"),
                onAction = { showCreateDialog = true },
            )
        } else {
            // Only the top of the scaffold padding is applied, and it is passed as content padding
            // so rows can scroll through that area instead of being clipped by it.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(top = paddingValues.calculateTopPadding()),
            ) {
                // Keying by id keeps each row's identity stable when the flow reorders or inserts
                // lists; ids must be unique, as LazyColumn rejects duplicate keys.
                items(lists, key = { it.id }) { list ->
                    ListRow(list = list, onClick = { onListClick(list.id) })
                }
            }
        }
    }

    // Every way of closing the dialog clears the typed name, so the next open always starts with
    // an empty field.
    if (showCreateDialog) {
        AlertDialog(
            onDismissRequest = {
                showCreateDialog = false
                newListName = ""
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val name = newListName.trim()
                        if (name.isNotEmpty()) {
                            // The name is trimmed first, so "  Reads " is saved as "Reads" and an
                            // all-space entry creates nothing. The dialog still closes at once
                            // without waiting for the launched call to finish.
                            scope.launch {
                                bookListRepository.createList(name)
                            }
                        }
                        newListName = ""
                        showCreateDialog = false
                    },
                ) { Text(stringResource("save")) }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showCreateDialog = false
                        newListName = ""
                    },
                ) { Text(stringResource("cancel")) }
            },
            title = { Text(stringResource("list_new_list")) },
            text = {
                OutlinedTextField(
                    value = newListName,
                    onValueChange = { newListName = it },
                    placeholder = { Text(stringResource("list_name_placeholder")) },
                    singleLine = true,
                )
            },
        )
    }
}

@Composable
private fun ListRow(
    list: UserBookList,
    onClick: () -> Unit,
) {
    // Padding comes after clickable in the chain, so the whole padded row, not just the text,
    // responds to taps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        Text(text = list.name, style = MaterialTheme.typography.titleMedium)
    }
}
