package com.draroren.librarian.ui.screens.settings.tagfilters

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.util.stringResource
import org.koin.compose.koinInject

/**
 * The user's own tag filters: "ban" hides books with the tag, "require" shows only books with it.
 * Filters an admin locked can't be removed.
 */
@Composable
fun TagFiltersScreen(
    navController: NavController,
    viewModel: TagFiltersViewModel = koinInject(),
) {
    val ui by viewModel.uiState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    var tag by remember { mutableStateOf("") }
    var mode by remember { mutableStateOf("ban") }

    LaunchedEffect(Unit) { viewModel.loadTagFilters() }
    LaunchedEffect(ui.error) {
        ui.error?.let { snackbarHostState.showSnackbar(it); viewModel.clearError() }
    }

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(stringResource("tag_filters_title")) },
                navigationIcon = {
                    IconButton(onClick = { navController.navigateUp() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource("back"))
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(tag, { tag = it }, label = { Text(stringResource("tag_filters_tag")) },
                        singleLine = true, modifier = Modifier.fillMaxWidth())
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        listOf("ban", "require").forEach { m ->
                            FilterChip(selected = mode == m, onClick = { mode = m }, label = { Text(stringResource("tag_filters_mode_$m")) })
                        }
                        Button(onClick = { viewModel.addTagFilter(tag, mode); tag = "" }, enabled = tag.isNotBlank()) {
                            Text(stringResource("add"))
                        }
                    }
                }
            }
            items(ui.tagFilters, key = { it.id }) { filter ->
                Card(Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f).padding(vertical = 8.dp)) {
                            Text(filter.tag, style = MaterialTheme.typography.bodyLarge)
                            Text(stringResource("tag_filters_mode_${filter.mode}"), style = MaterialTheme.typography.bodySmall)
                        }
                        if (filter.lockedByAdmin) {
                            Icon(Icons.Default.Lock, stringResource("tag_filters_locked"))
                        } else {
                            IconButton(onClick = { viewModel.deleteTagFilter(filter.id) }) {
                                Icon(Icons.Default.Delete, stringResource("delete"))
                            }
                        }
                    }
                }
            }
        }
    }
}
