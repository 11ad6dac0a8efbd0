/*
 * Shows a searchable, sortable and filterable list of series that asks for more as the user
 * scrolls. Every control sends its change to SeriesListViewModel, and the screen redraws from the
 * uiState flow that the view model publishes. A single effect watches the index of the last
 * visible row and hands each new value to LoadMoreOnScrollCollector, which also gets the live
 * state so it can decide whether to load.
 */
package com.draroren.librarian.ui.screens.browse.series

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
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.components.SeriesCard
import com.draroren.librarian.ui.screens.browse.BrowseFilterRow
import com.draroren.librarian.ui.util.stringResource
import org.koin.compose.koinInject

/** All series of the catalog, searchable, sortable and filterable, paged in as the list nears its end. */
@Composable
fun SeriesListScreen(
    navController: NavController,
    seriesListViewModel: SeriesListViewModel = koinInject(),
) {
    // The State object is kept as well as the delegated value, so the collector reads the current
    // state at each emission rather than the value from when the effect started. This matters
    // because the effect is keyed on listState and does not restart when uiState changes.
    val uiStateDelegate = seriesListViewModel.uiState.collectAsState()
    val uiState by uiStateDelegate
    val listState = rememberLazyListState()
    // An empty list has no last visible row, so the first load isn't taken over by a next-page request.
    LaunchedEffect(listState) {
        // snapshotFlow runs this block again whenever the layout changes but emits only when the
        // index changes. It emits null while no rows are visible.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
            .collect(LoadMoreOnScrollCollector(seriesListViewModel, uiStateDelegate))
    }

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(stringResource("browse_series")) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource("back"))
                    }
                },
                actions = {
                    IconButton(onClick = seriesListViewModel::toggleFavoritesFilter) {
                        // The filled heart shows while showFavoritesOnly is true. The icon has no
                        // screen-reader label.
                        Icon(if (uiState.showFavoritesOnly) Icons.Default.Favorite else Icons.Default.FavoriteBorder, contentDescription = null)
                    }
                },
            )
        }
    ) { paddingValues ->
        Column(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // Each keystroke goes to the view model, and the field displays uiState.searchQuery.
            // The text therefore changes only once the view model's state reflects the new query.
            OutlinedTextField(
                value = uiState.searchQuery,
                onValueChange = seriesListViewModel::updateSearchQuery,
                placeholder = { Text(stringResource("search_hint")) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            )
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(horizontal = 16.dp)) {
                // There is one chip for each SeriesSortOrder entry. A chip is selected when its
                // order equals uiState.sortOrder, so exactly one is marked if the sort order is
                // one of these entries.
                items(SeriesSortOrder.entries) { order ->
                    FilterChip(
                        selected = uiState.sortOrder == order,
                        onClick = { seriesListViewModel.updateSortOrder(order) },
                        label = { Text(order.displayName) },
                    )
                }
            }
            // The current filters and tag options go down to the row, and each tap is passed back
            // through cycleFilter.
            BrowseFilterRow(
                activeFilters = uiState.filters,
                tags = uiState.tagOptions,
                onCycleFilter = seriesListViewModel::cycleFilter,
            )
            // The error text appears above the list while it is non-null, and the rows already
            // loaded stay visible below it.
            uiState.error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) }
            LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                // Keying each row by series id keeps row state and scroll position stable as pages
                // are appended. The ids must be unique within the list, because LazyColumn rejects
                // duplicate keys.
                items(uiState.series, key = { it.id }) { series ->
                    SeriesCard(series = series, onClick = NavigateToSeriesBooks(navController, series))
                }
                // The spinner is added as the final item, so it also appears in visibleItemsInfo.
                // While loading, the last visible index can therefore be the spinner's index, one
                // past the last series.
                if (uiState.isLoading) item { CircularProgressIndicator(modifier = Modifier.padding(16.dp)) }
            }
        }
    }
}
