/*
 * Lists authors from the view model's single UI state, with a search field, one chip per sort
 * order and a favorites-only toggle in the top bar. Each control only calls the view model, which
 * reloads and publishes a new state that the list recomposes from. Further pages are requested by
 * a scroll watcher that reacts to the last visible row. The view model also declines those
 * requests while a load runs or when no pages remain.
 */
package com.draroren.librarian.ui.screens.browse.author

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.util.stringResource
import org.koin.compose.koinInject

/** All authors of the catalog, searchable and sortable, paged in as the list nears its end. */
@Composable
fun AuthorListScreen(
    navController: NavController,
    initialSearch: String? = null,
    authorListViewModel: AuthorListViewModel = koinInject(),
) {
    val uiState by authorListViewModel.uiState.collectAsState()
    val listState = rememberLazyListState()
    // A search passed in by navigation goes through the same debounced update as typing, so the
    // reload happens after the view model's delay rather than at once.
    LaunchedEffect(initialSearch) { initialSearch?.let(authorListViewModel::updateSearchQuery) }
    // Loads the next page when the last rows come into view.
    LaunchedEffect(listState, uiState.authors.size) {
        // Restarted whenever the author count changes, so the check compares against the current
        // size. With 50 authors the request fires once row 45 is visible (45 >= 50 - 5). With no
        // rows the index defaults to 0, which passes as well.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect { last -> if (last >= uiState.authors.size - 5 && uiState.hasMorePages && !uiState.isLoading) authorListViewModel.loadMoreAuthors() }
    }

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(stringResource("browse_authors")) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource("back"))
                    }
                },
                actions = {
                    IconButton(onClick = authorListViewModel::toggleFavoritesFilter) {
                        Icon(if (uiState.showFavoritesOnly) Icons.Default.Favorite else Icons.Default.FavoriteBorder, contentDescription = null)
                    }
                },
            )
        }
    ) { paddingValues ->
        Column(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // The field shows the query held in state, which updateSearchQuery sets at once,
            // before its delayed reload.
            OutlinedTextField(
                value = uiState.searchQuery,
                onValueChange = authorListViewModel::updateSearchQuery,
                placeholder = { Text(stringResource("search_hint")) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            )
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(horizontal = 16.dp)) {
                // Tapping a chip sets that order and reloads from page 1; the selected chip is the
                // one equal to the state's order.
                items(AuthorSortOrder.entries) { order ->
                    FilterChip(
                        selected = uiState.sortOrder == order,
                        onClick = { authorListViewModel.updateSortOrder(order) },
                        label = { Text(order.displayName) },
                    )
                }
            }
            // An error shows above the list without hiding the authors already loaded.
            uiState.error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) }
            val itemContent = remember(uiState.authors, navController, authorListViewModel) {
                AuthorListItemContent(uiState.authors, navController, authorListViewModel)
            }
            LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                items(uiState.authors.size, key = { uiState.authors[it].id }) { index -> itemContent(this, index) }
                // Placed after the rows, so a further page loads beneath the existing list. A
                // fresh load empties the list first, so its spinner shows alone.
                if (uiState.isLoading) item { CircularProgressIndicator(modifier = Modifier.padding(16.dp)) }
                // Shown only once loading has ended, so a search in progress doesn't flash the
                // empty message.
                if (!uiState.isLoading && uiState.authors.isEmpty()) {
                    item { Text(stringResource("browse_no_authors_found"), modifier = Modifier.padding(16.dp)) }
                }
            }
        }
    }
}
